/*
 * Keeps the message and spinner mode set before showing, then builds a ProgressDialog from them
 * when the fragment creates its dialog, so a setter called after that does not change the dialog
 * already shown.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

/**
 * A progress dialog with a message, shown while work runs.
 */
open class LoadingDialog : FlipboardDialogFragment() {
    private var message: CharSequence? = null
    private var messageRes = 0
    private var indeterminate = false

    fun setMessage(message: CharSequence?) {
        this.message = message
    }

    fun setMessage(messageRes: Int) {
        this.messageRes = messageRes
    }

    /** A spinner with no progress amount. */
    fun setIndeterminate() {
        indeterminate = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val dialog = ProgressDialog(requireContext())
        // A text message wins over a resource id; with neither set (id 0) the dialog shows no
        // message.
        dialog.setMessage(message ?: if (messageRes != 0) getString(messageRes) else null)
        dialog.isIndeterminate = indeterminate
        return dialog
    }
}
