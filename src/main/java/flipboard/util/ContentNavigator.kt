package flipboard.util

import android.app.Activity

/** Opens places of the app from dialogs and prompts. */
object ContentNavigator {
    /** Opens the user's account details, where the email address is set. */
    @JvmStatic
    fun openDetail(activity: Activity, navFrom: String) {
        ActivityUtils.openAccountPage(activity, navFrom)
    }
}
