package flipboard.activities

import android.support.v4.app.DialogFragment

/**
 * Keeps the dialogs an activity shows, so the next screen or menu can close them first.
 */
class DialogManager(private val activity: FlipboardActivity) {
    private val shown = ArrayList<DialogFragment>()

    fun show(dialog: DialogFragment, tag: String?) {
        shown.removeAll { !it.isAdded }
        shown.add(dialog)
        dialog.show(activity.supportFragmentManager, tag)
    }

    /** Closes the dialogs shown through [show] that are still up. */
    fun dismiss() {
        for (dialog in shown) {
            if (dialog.isAdded) {
                dialog.dismissAllowingStateLoss()
            }
        }
        shown.clear()
    }
}
