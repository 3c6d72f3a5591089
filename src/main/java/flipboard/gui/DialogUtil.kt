/*
 * Shows short messages in two ways. An instance holds one text, set from a string resource or
 * directly, and shows it as a short toast. The static helpers instead pass a message to the
 * activity's toaster: showError for errors, and showMessage for both success and plain notes.
 */
package flipboard.gui

import android.content.Context
import android.widget.Toast
import flipboard.activities.FlipboardActivity

/**
 * Short messages over a screen: errors, confirmations and notes.
 */
class DialogUtil(private val context: Context) {
    private var text: CharSequence? = null

    fun setText(textRes: Int) {
        text = context.getString(textRes)
    }

    fun setText(text: CharSequence?) {
        this.text = text
    }

    fun show() {
        // Nothing is shown until a text has been set, or after it was set to null.
        text?.let { makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        @JvmStatic
        fun makeText(context: Context, text: CharSequence, duration: Int): Toast = Toast.makeText(context, text, duration)

        @JvmStatic
        fun showError(activity: FlipboardActivity, message: CharSequence?) {
            activity.toaster().showError(message)
        }

        @JvmStatic
        fun showSuccess(activity: FlipboardActivity, message: CharSequence?) {
            activity.toaster().showMessage(message)
        }

        @JvmStatic
        fun showMessage(activity: FlipboardActivity, message: CharSequence?) {
            activity.toaster().showMessage(message)
        }
    }
}
