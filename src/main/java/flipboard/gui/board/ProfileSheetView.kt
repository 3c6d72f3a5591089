/*
 * Hosts one ProfilePageView that fills the whole sheet, with its title set to the home carousel.
 */
package flipboard.gui.board

import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity

/**
 * The user's profile in the home carousel's sheet.
 */
class ProfileSheetView(activity: FlipboardActivity) : FrameLayout(activity) {
    private val profilePage = ProfilePageView(activity)

    init {
        addView(profilePage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        profilePage.setTitle("home_carousel")
    }
}
