package flipboard.gui.dialogs

import flipboard.gui.dialog.LoadingDialog

/**
 * A spinner with a message while a request runs.
 */
class ProgressDialogFragment : LoadingDialog() {
    init {
        setIndeterminate()
        setNotCancelable()
    }
}
