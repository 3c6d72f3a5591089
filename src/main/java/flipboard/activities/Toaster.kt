package flipboard.activities

import android.widget.Toast

/**
 * Shows short messages over an activity; a new message replaces the one still showing.
 */
class Toaster(private val activity: FlipboardActivity) {
    private var current: Toast? = null

    fun showMessage(message: CharSequence?) {
        show(message, Toast.LENGTH_SHORT)
    }

    /** Errors stay up longer. */
    fun showError(message: CharSequence?) {
        show(message, Toast.LENGTH_LONG)
    }

    fun cancel() {
        current?.cancel()
        current = null
    }

    private fun show(message: CharSequence?, duration: Int) {
        if (message.isNullOrEmpty() || !activity.isAlive()) {
            return
        }
        current?.cancel()
        current = Toast.makeText(activity, message, duration).also { it.show() }
    }
}
