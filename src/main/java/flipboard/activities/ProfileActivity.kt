package flipboard.activities

import android.os.Bundle
import flipboard.gui.board.ProfilePageView

/**
 * The user's profile as a screen of its own.
 */
class ProfileActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profile = ProfilePageView(this)
        setContentView(profile)
        profile.setTitle(intent.getStringExtra("flipboard_nav_from") ?: "profile_activity")
    }

    override fun getPageName(): String = "profile"
}
