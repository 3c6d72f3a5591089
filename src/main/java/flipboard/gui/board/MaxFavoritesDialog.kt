/*
 * Shows a plain OK dialog telling the user that home already holds the most favorites, and logs a
 * display_error usage event each time the dialog is shown.
 */
package flipboard.gui.board

import android.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

/**
 * Told when a favorite can't be added because home already holds the most it can.
 */
object MaxFavoritesDialog {
    @JvmStatic
    fun show(activity: FlipboardActivity, title: String?) {
        // On a finishing activity neither the dialog nor the usage event happens.
        if (activity.isFinishing) {
            return
        }
        // A null title is formatted as an empty string, so the message can still be built.
        val message = Format.format(activity.getString(R.string.max_favorites_reached_message), title ?: "")
        AlertDialog.Builder(activity)
                .setTitle(R.string.max_favorites_reached_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, null)
                .show()
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "max_favorites")
                .set(UsageEvent.CommonEventData.nav_from, "home_carousel")
                .submit()
    }
}
