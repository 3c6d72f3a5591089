package flipboard.gui.dialog

import android.content.DialogInterface
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * The base of the app's dialogs: shown over a [FlipboardActivity] and told to its listener.
 */
open class FlipboardDialogFragment : DialogFragment() {
    @JvmField
    var listener: DialogListener? = null

    fun setNotCancelable() {
        isCancelable = false
    }

    /** Shows the dialog over the activity, which can close it with its dialog manager. */
    fun show(activity: FlipboardActivity, tag: String?) {
        if (activity.isAlive()) {
            activity.dialogManager.show(this, tag)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }
}
