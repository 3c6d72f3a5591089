package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Codec
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber

/**
 * The actions on items and sections: open, flip into a magazine, share, and mute, block or report
 * their authors.
 */
object ItemActionLauncher {

    @JvmStatic
    fun getFlipboardManager(): FlipboardManager = FlipboardManager.instance

    /** The app's own link to a section, which the app opens and other apps can pass on. */
    @JvmStatic
    fun sectionLink(section: Section): String = "flipboard://showsection/" + Codec.encode(section.tocSection.remoteid)

    /** Opens the item of the section in its detail screen. */
    @JvmStatic
    fun launch(item: FeedItem, section: Section, activity: Activity, navFrom: String, fullScreen: Boolean) {
        ActivityUtils.openItem(activity, section, item, navFrom, fullScreen, null)
    }

    /** Opens the item (an album, an image) in the full-screen viewer. */
    @JvmStatic
    fun launch(item: FeedItem, activity: Activity, navFrom: String) {
        val sectionId = item.sectionID
        sectionId?.let { FlipboardManager.instance.user.findSection(it) }?.let { ActivityUtils.prepareItem(item, it) }
        activity.startActivity(ActivityUtils.intentFor(activity, item.id, sectionId, true, navFrom))
    }

    /** Flips the item into one of the user's magazines (the share-into-the-app screen). */
    @JvmStatic
    fun launch(activity: Activity, view: View?, section: Section, item: FeedItem, navFrom: String, targetTitle: String?) {
        val url = item.sourceURL ?: item.sectionLinks?.firstOrNull()?.sourceURL
        val intent = Intent(activity, ShareActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url ?: item.title ?: "")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra("extra_section_id", section.tocSection.remoteid)
            .putExtra("extra_item_id", item.id)
            .putExtra("extra_target_title", targetTitle)
            .putExtra("flipboard.extra.navigating.from", navFrom)
        activity.startActivity(intent)
    }

    /** Flips a link to the section into one of the user's magazines. */
    @JvmStatic
    fun flipInto(activity: Activity, section: Section, navFrom: String) {
        val intent = Intent(activity, ShareActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, sectionLink(section))
            .putExtra(Intent.EXTRA_SUBJECT, section.title)
            .putExtra("extra_section_id", section.tocSection.remoteid)
            .putExtra("flipboard.extra.navigating.from", navFrom)
        activity.startActivity(intent)
    }

    /** As [flipInto]; the colour is the caller's sheet colour, the share screen keeps its own. */
    @JvmStatic
    fun flip(activity: Activity, section: Section, navFrom: String, sheetColorRes: Int) {
        flipInto(activity, section, navFrom)
    }

    /** Shares a link to the section with another app. */
    @JvmStatic
    fun share(activity: Activity, section: Section, navFrom: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, section.title)
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(section.title, sectionLink(section)).joinToString("\n"))
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)))
    }

    @JvmStatic
    fun shareSection(activity: Activity, section: Section, navFrom: String) = share(activity, section, navFrom)

    /**
     * Adds the author to the muted authors of the user's state on the server (or, when already
     * there, removes them), then tells how it went.
     */
    private fun updateMutedAuthors(activity: Activity, author: UserState.MutedAuthor, mute: Boolean?, done: (Boolean) -> Unit) {
        val api = FlipboardManager.instance.flapClient.api
        RxUtil.ioToMain(api.getUserState().flatMap { state ->
            val data = state.state?.data ?: UserState.Data().also { d ->
                (state.state ?: UserState.State().also { state.state = it }).data = d
            }
            val muted = mute ?: !data.mutedAuthors.contains(author)
            data.mutedAuthors.remove(author)
            if (muted) data.mutedAuthors.add(author)
            api.putUserState(state).map { muted }
        }).subscribe(object : EmptySubscriber<Boolean>() {
            override fun onNext(t: Boolean) = done(t)

            override fun onError(e: Throwable) {
                Toast.makeText(activity, R.string.something_wrong_error_message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /** Mutes the author of the profile link: their items no longer show. */
    @JvmStatic
    fun muteUser(activity: Activity, profileSectionLink: FeedSectionLink) {
        val author = UserState.MutedAuthor().apply {
            serviceName = profileSectionLink.service ?: "flipboard"
            authorID = profileSectionLink.userID
            authorUsername = profileSectionLink.username
            authorDisplayName = profileSectionLink.title
        }
        updateMutedAuthors(activity, author, true) {
            Toast.makeText(activity, activity.getString(R.string.user_muted_format, author.authorDisplayName ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /** Blocks the author of the profile section, or unblocks them when blocked. */
    @JvmStatic
    fun toggleBlockUser(section: Section, activity: Activity) {
        val tocSection = section.tocSection
        val author = UserState.MutedAuthor().apply {
            serviceName = tocSection.service ?: "flipboard"
            authorID = tocSection.userid
            authorDisplayName = tocSection.title
        }
        updateMutedAuthors(activity, author, !tocSection.isBlockingAuthor) { blocked ->
            tocSection.isBlockingAuthor = blocked
            val text = if (blocked) R.string.user_blocked_format else R.string.user_unblocked_format
            Toast.makeText(activity, activity.getString(text, tocSection.title ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /** Reports a user to the app's support by email. */
    object UserReporter {
        @JvmStatic
        fun reportUser(activity: Activity, userId: String, username: String?, section: Section) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email_address)))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.report_user_subject_format, username ?: userId))
                .putExtra(Intent.EXTRA_TEXT, "user: $userId\nusername: ${username ?: ""}\nsection: ${section.tocSection.remoteid}")
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.report_user_title)))
        }
    }
}
