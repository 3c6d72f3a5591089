/*
 * A dialog fragment that is set up through setters before it is shown, and turns them into an
 * AlertDialog in onCreateDialog. Title and message can be set as text or by resource id, but
 * buttons only by resource id. Each button's click is passed to the inherited listener, if there
 * is one.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog

/**
 * A dialog with a title, a message and up to three buttons; the buttons are told to [listener].
 */
open class AlertDialogFragment : FlipboardDialogFragment() {
    @JvmField
    var title: CharSequence? = null
    @JvmField
    var message: CharSequence? = null
    /**
     * For each of these resource ids, zero means unset, and a button left at zero is not added.
     */
    private var titleRes = 0
    private var messageRes = 0
    private var positiveButtonRes = 0
    private var negativeButtonRes = 0
    private var neutralButtonRes = 0

    fun setTitle(title: CharSequence?) {
        this.title = title
    }

    fun setTitle(titleRes: Int) {
        this.titleRes = titleRes
    }

    fun setMessage(message: CharSequence?) {
        this.message = message
    }

    fun setMessage(messageRes: Int) {
        this.messageRes = messageRes
    }

    fun setPositiveButton(textRes: Int) {
        positiveButtonRes = textRes
    }

    fun setNegativeButton(textRes: Int) {
        negativeButtonRes = textRes
    }

    fun setNeutralButton(textRes: Int) {
        neutralButtonRes = textRes
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // Direct text wins over a resource. If both are set, the text is shown and titleRes is
        // ignored; if neither is set, no title is set.
        val shownTitle = title ?: if (titleRes != 0) getString(titleRes) else null
        val shownMessage = message ?: if (messageRes != 0) getString(messageRes) else null
        shownTitle?.let { builder.setTitle(it) }
        shownMessage?.let { builder.setMessage(it) }
        if (positiveButtonRes != 0) {
            // listener is read when the button is clicked, so with a null listener the click does
            // nothing more than the builder's own handling.
            builder.setPositiveButton(positiveButtonRes) { _: DialogInterface, _: Int -> listener?.onPositive(this) }
        }
        if (negativeButtonRes != 0) {
            builder.setNegativeButton(negativeButtonRes) { _: DialogInterface, _: Int -> listener?.onNegative(this) }
        }
        if (neutralButtonRes != 0) {
            builder.setNeutralButton(neutralButtonRes) { _: DialogInterface, _: Int -> listener?.onNeutral(this) }
        }
        return builder.create()
    }
}
