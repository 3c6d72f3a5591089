package flipboard.gui.dialog

/**
 * A dialog that asks the user to confirm or cancel an action.
 */
class ActionDialog : AlertDialogFragment()
