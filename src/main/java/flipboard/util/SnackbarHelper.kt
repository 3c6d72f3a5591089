package flipboard.util

import android.app.Activity
import android.support.design.widget.Snackbar
import android.view.View

/** Short confirmations shown at the bottom of a screen. */
object SnackbarHelper {
    /**
     * Shows the message under the view; with an action text and listener it gets a button that
     * runs the listener.
     */
    @JvmStatic
    @JvmOverloads
    fun show(view: View, activity: Activity, messageRes: Int, actionListener: View.OnClickListener?, actionRes: Int = 0) {
        show(view, activity, activity.getString(messageRes), actionListener, actionRes)
    }

    @JvmStatic
    @JvmOverloads
    fun show(view: View, activity: Activity, message: CharSequence, actionListener: View.OnClickListener?, actionRes: Int = 0) {
        if (activity.isFinishing) return
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        if (actionListener != null && actionRes != 0) {
            snackbar.setAction(actionRes, actionListener)
        }
        snackbar.show()
    }
}
