package flipboard.service

import android.content.Intent
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity

/** Prompts that ask the user for an account (or a confirmed email) before posting. */
object AccountPrompts {
    /** Opens the sign-up screen, saying why ("post", "flip", "comment"). */
    @JvmStatic
    fun showSignup(activity: FlipboardActivity, forReason: String) {
        val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra(EXTRA_SIGNUP_REASON, forReason)
                .putExtra("extra_nav_from", forReason)
        activity.startActivity(intent)
    }

    /** Asks for an email address, or to confirm the one given. */
    @JvmStatic
    fun showConfirmEmail(activity: FlipboardActivity, sectionId: String?, displayName: String?, email: String?, forReason: String, navFrom: String) {
        AlertHelper.showEmailAlert(activity, sectionId, displayName, email, forReason, navFrom)
    }

    const val EXTRA_SIGNUP_REASON = "extra_signup_reason"
}
