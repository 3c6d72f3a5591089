/*
 * Wraps an AlertDialog that the private constructor builds at once; the two create factories
 * differ only in taking texts or resource ids. Buttons are added afterwards on the built dialog.
 * dismissible controls cancelling by back press, while cancelling by touching outside needs both
 * flags.
 */
package flipboard.gui

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

/**
 * A plain alert: a title, a message and buttons that each run an action and close the dialog.
 */
class SimpleDialog private constructor(private val context: Context, title: CharSequence?, message: CharSequence?, dismissible: Boolean, cancelOnTouchOutside: Boolean) {
    /** The dialog (its listeners can be set before [show]). */
    val dialog: AlertDialog = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(dismissible).create()

    init {
        // If dismissible is false, touch-outside cancelling is off even when cancelOnTouchOutside
        // is true.
        dialog.setCanceledOnTouchOutside(dismissible && cancelOnTouchOutside)
    }

    fun setPositiveButton(textRes: Int, action: (() -> Unit)? = null) {
        // AlertDialog closes itself after a button click, so the action only does its own work,
        // and a null action simply closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(textRes)) { _, _ -> action?.invoke() }
    }

    fun setNegativeButton(textRes: Int, action: (() -> Unit)? = null) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(textRes)) { _, _ -> action?.invoke() }
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(context: Context, title: CharSequence?, message: CharSequence?, dismissible: Boolean = true, cancelOnTouchOutside: Boolean = dismissible): SimpleDialog {
            return SimpleDialog(context, title, message, dismissible, cancelOnTouchOutside)
        }

        @JvmStatic
        @JvmOverloads
        fun create(context: Context, titleRes: Int, messageRes: Int, dismissible: Boolean = true, cancelOnTouchOutside: Boolean = dismissible): SimpleDialog {
            // Both ids are resolved to strings right away, before the dialog is built.
            return SimpleDialog(context, context.getString(titleRes), context.getString(messageRes), dismissible, cancelOnTouchOutside)
        }
    }
}
