/*
 * Builds a plain-text send intent carrying the invite text, the caller's nav-from and, when given,
 * the user id, then opens it through the system chooser.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.app.R

/** Invites friends to the app through the system share sheet. */
object FindFriendsHelper {
    @JvmStatic
    fun showFindFriends(context: Context, userId: String?, navFrom: String) {
        val text = context.getString(R.string.find_friends_invite_text)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra("flipboard_nav_from", navFrom)
        userId?.let { send.putExtra("extra_user_id", it) }
        val chooser = Intent.createChooser(send, context.getString(R.string.find_friends_title))
        // A context that is not an activity has no task to start into, so Android requires the
        // new-task flag here.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
