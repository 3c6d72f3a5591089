package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * Told what the user did with a dialog. Each method does nothing unless overridden, but for the
 * negative button, which cancels unless overridden.
 */
abstract class DialogListener {
    open fun onPositive(dialog: DialogFragment) {}

    open fun onNegative(dialog: DialogFragment) = onCancel(dialog)

    open fun onNeutral(dialog: DialogFragment) {}

    /** Back, or a tap outside a cancelable dialog. */
    open fun onCancel(dialog: DialogFragment) {}

    /** The dialog went away, whatever the reason. */
    open fun onDismiss(dialog: DialogFragment) {}
}
