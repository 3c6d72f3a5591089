package flipboard.gui.dialogs

/** The app's alert dialog, under the package some callers import it from. */
typealias AlertDialogFragment = flipboard.gui.dialog.AlertDialogFragment
