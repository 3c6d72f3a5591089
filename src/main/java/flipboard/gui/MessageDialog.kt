package flipboard.gui

/** The plain alert, under the name some callers use. */
typealias MessageDialog = SimpleDialog
