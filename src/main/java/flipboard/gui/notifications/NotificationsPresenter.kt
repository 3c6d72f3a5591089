package flipboard.gui.notifications

import android.view.View
import flipboard.activities.FlipboardActivity

/**
 * The notifications (recent and shared with you) for a sheet or a panel.
 */
class NotificationsPresenter(activity: FlipboardActivity) {
    private val controller = NotificationsSubTabsController(activity)

    val view: View
        get() = controller.view

    /** Reloads both lists. */
    fun refresh() {
        controller.onResume()
    }

    /** Shown: the lists start tracking what is read. */
    fun onShown(navFrom: String?) {
        controller.setTitle(navFrom ?: "notifications")
    }

    fun onHidden() {
        controller.reset()
    }

    /** Done with: stops listening for account and notification changes. */
    fun clear() {
        controller.onDestroy()
    }
}
