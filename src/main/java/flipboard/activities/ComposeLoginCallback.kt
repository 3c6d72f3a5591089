package flipboard.activities

import android.content.Context
import android.content.Intent

/**
 * What to do once the user signed in to compose (share, flip): start [composeIntent], the screen
 * the user was headed for (none: the sign-in alone was asked for).
 */
class ComposeLoginCallback(private val composeIntent: Intent?) {
    fun onLoginResult(context: Context, success: Boolean) {
        if (success && composeIntent != null) {
            context.startActivity(composeIntent)
        }
    }
}
