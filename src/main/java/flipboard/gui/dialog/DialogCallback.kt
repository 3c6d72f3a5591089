/*
 * Sends all four dialog actions to onDialogAction along with the dialog's tag, so one handler can
 * tell dialogs apart by their tags.
 */
package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * A [DialogListener] that hears every action in one method, with the dialog's tag.
 */
abstract class DialogCallback : DialogListener() {
    enum class DialogAction { POSITIVE, NEGATIVE, NEUTRAL, CANCEL }

    abstract fun onDialogAction(dialogAction: DialogAction, tag: String)

    /**
     * A dialog without a tag is reported with "" instead of null.
     */
    override fun onPositive(dialog: DialogFragment) = onDialogAction(DialogAction.POSITIVE, dialog.tag ?: "")

    /**
     * This reports NEGATIVE, not the CANCEL that the base class would report.
     */
    override fun onNegative(dialog: DialogFragment) = onDialogAction(DialogAction.NEGATIVE, dialog.tag ?: "")

    override fun onNeutral(dialog: DialogFragment) = onDialogAction(DialogAction.NEUTRAL, dialog.tag ?: "")

    override fun onCancel(dialog: DialogFragment) = onDialogAction(DialogAction.CANCEL, dialog.tag ?: "")
}
