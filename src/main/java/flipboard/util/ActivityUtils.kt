package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import flipboard.activities.DetailActivity
import flipboard.activities.FirstLaunchActivity
import flipboard.activities.FlipComposeActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ProfileActivity
import flipboard.activities.SectionActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.DetailLaunchOptions
import flipboard.gui.section.SectionNavigator
import flipboard.home.TabletTocActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Codec
import flipboard.toolbox.DimensionUtils

/**
 * Builds the intents that open the app's screens and starts them.
 */
object ActivityUtils {
    /** Extras of the item detail screen ([DetailActivity]). */
    const val EXTRA_ITEM_ID = "extra_current_item"
    const val EXTRA_SECTION_ID = "extra_section_id"
    const val EXTRA_FULL_SCREEN = "extra_full_screen"
    const val EXTRA_LOAD_STATE = "extra_load_state"
    const val EXTRA_AUTHOR_DISPLAY_NAME = "extra_author_display_name"
    const val EXTRA_NAV_FROM = "flipboard_nav_from"

    /** Extras of the settings screen ([SettingsActivity]): the page (0 general, 1 notifications) and a preference to show. */
    const val EXTRA_SETTINGS_PAGE = "extra_settings_page"
    const val EXTRA_SETTINGS_KEY = "extra_settings_key"

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun isTablet(): Boolean = FlipboardManager.instance.isTablet()

    /** The app's start screen, as the launcher opens it. */
    @JvmStatic
    fun getLaunchIntent(context: Context): Intent = Intent(context, LaunchActivity::class.java)

    /** The first screen of a first launch (the first-run cover, then the topic picker). */
    @JvmStatic
    fun getFirstLaunchIntent(context: Context): Intent = Intent(context, FirstLaunchActivity::class.java)

    /** The home screen for this device (carousel on phones, contents on tablets). */
    @JvmStatic
    fun createHomeIntent(context: Context): Intent = LaunchActivity.createIntent(context, "home")

    @JvmStatic
    fun openHomeFeed(context: Context, navFrom: String?) {
        start(context, createHomeIntent(context).putExtra(EXTRA_NAV_FROM, navFrom))
    }

    @JvmStatic
    fun openTableOfContents(activity: Activity, navFrom: String) {
        val intent = if (isTablet()) {
            TabletTocActivity.createIntent(activity, null)
        } else {
            HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.NavTarget.TocTarget())
        }
        activity.startActivity(intent)
    }

    /** The user's own profile. */
    @JvmStatic
    fun openAccountPage(activity: Activity, navFrom: String) {
        val intent = if (isTablet()) {
            TabletTocActivity.createIntent(activity, TabletTocActivity.Action.OPEN_PROFILE)
        } else {
            Intent(activity, ProfileActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom)
        }
        activity.startActivity(intent)
    }

    /** Settings on the given page (0 general, 1 notifications), scrolled to the preference when given. */
    @JvmStatic
    fun openSettings(context: Context, page: Int, preferenceKey: String?) {
        start(context, Intent(context, SettingsActivity::class.java)
            .putExtra(EXTRA_SETTINGS_PAGE, page)
            .putExtra(EXTRA_SETTINGS_KEY, preferenceKey))
    }

    @JvmStatic
    fun openPreferences(context: Context, page: Int, preferenceKey: String?) = openSettings(context, page, preferenceKey)

    /** Opens a web page in the browser or the app that handles it. */
    @JvmStatic
    fun openWebPage(context: Context, title: String?, url: String, navFrom: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        title?.let { intent.putExtra(Intent.EXTRA_TITLE, it) }
        intent.putExtra(EXTRA_NAV_FROM, navFrom)
        start(context, intent)
    }

    /** Shows the open source licences the app is built with. */
    @JvmStatic
    fun openLicenses(activity: Activity, navFrom: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.about_screen_licenses)
            .setMessage(R.string.open_source_licenses_text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Opens a link: links of this app go to its own handler, others to the app that takes them. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String?, ad: Any?, section: Section?) {
        if (url.isNullOrBlank()) return
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (uri.scheme == "flipboard") {
            intent.setPackage(activity.packageName)
        }
        section?.let { intent.putExtra("extra_origin_section_id", it.tocSection.remoteid) }
        if (DimensionUtils.canResolve(activity, intent)) {
            activity.startActivity(intent)
        }
    }

    /**
     * Opens the web address a link carries: the link itself when it is http(s), else its "url"
     * parameter. Returns false when there is none.
     */
    @JvmStatic
    fun openUri(context: Context, uri: Uri, navFrom: String): Boolean {
        val target = if (uri.scheme == "http" || uri.scheme == "https") uri
        else uri.getQueryParameter("url")?.let { Uri.parse(it) }?.takeIf { it.scheme == "http" || it.scheme == "https" }
        if (target == null) return false
        return DimensionUtils.openUri(context, target)
    }

    /** A section screen for a link to a stream (resolved by its URL). */
    @JvmStatic
    fun openSectionIntent(context: Context, url: String, originSectionId: String?, tablet: Boolean, navFrom: String): Intent {
        val remoteId = "resolve/flipboard/url/" + Codec.encode(url)
        // the section must exist before its screen opens
        FlipboardManager.instance.user.findOrCreateSection(remoteId, null, null, Section.DEFAULT_TYPE, null)
        val intent = Intent(context, SectionActivity::class.java)
            .putExtra(EXTRA_SECTION_ID, remoteId)
            .putExtra(EXTRA_NAV_FROM, navFrom)
        intent.putExtra("extra_origin_section_id", originSectionId)
        if (tablet) intent.putExtra("extra_is_tablet", true)
        return intent
    }

    /** The item detail screen for the item of the section. */
    @JvmStatic
    fun intentFor(context: Context, itemId: String?, sectionId: String?, fullScreen: Boolean, navFrom: String?): Intent =
        Intent(context, DetailActivity::class.java)
            .putExtra(EXTRA_ITEM_ID, itemId)
            .putExtra(EXTRA_SECTION_ID, sectionId)
            .putExtra(EXTRA_FULL_SCREEN, fullScreen)
            .putExtra(EXTRA_NAV_FROM, navFrom)

    @JvmStatic
    fun createItemIntent(context: Context, itemId: String?, sectionId: String?, needsLoad: Boolean, navFrom: String?): Intent =
        intentFor(context, itemId, sectionId, false, navFrom).putExtra(EXTRA_LOAD_STATE, needsLoad)

    /** Whether the detail screen has to fetch the item's content (it came without text or link). */
    @JvmStatic
    fun getLoadState(context: Context, item: FeedItem): Boolean =
        item.sourceURL.isNullOrEmpty() && item.text.isNullOrEmpty() && item.items.isNullOrEmpty()

    /** Makes sure the section holds the item, so its detail screen finds it. */
    @JvmStatic
    fun prepareItem(item: FeedItem, section: Section) {
        if (item.id != null && section.getItem(item.id) == null) {
            section.addItems(listOf(item))
        }
    }

    /** Images and albums open in the full-screen viewer. */
    @JvmStatic
    fun isFullScreenItem(context: Context, item: FeedItem): Boolean = item.isImage() || item.isAlbum()

    @JvmStatic
    @JvmOverloads
    fun startActivity(activity: Activity, item: FeedItem, section: Section, intent: Intent, options: DetailLaunchOptions, bundle: Bundle? = null) {
        prepareItem(item, section)
        if (options.requestCode != DetailLaunchOptions.NO_REQUEST_CODE) {
            activity.startActivityForResult(intent, options.requestCode, bundle)
        } else {
            activity.startActivity(intent, bundle)
        }
        if (options.animate && bundle == null) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /** Opens the item of the section in its detail screen. */
    @JvmStatic
    fun openItem(activity: Activity, section: Section, item: FeedItem, navFrom: String, fullScreen: Boolean, authorDisplayName: String?) {
        prepareItem(item, section)
        val intent = intentFor(activity, item.id, section.tocSection.remoteid, fullScreen || isFullScreenItem(activity, item), navFrom)
        intent.putExtra(EXTRA_AUTHOR_DISPLAY_NAME, authorDisplayName)
        activity.startActivity(intent)
    }

    /** Opens a tapped item outside a section page: its section link, or its detail screen. */
    @JvmStatic
    fun launchItem(activity: Activity, item: FeedItem, navFrom: String) {
        val sectionLink = item.sectionLinks?.firstOrNull()
        if (item.isType("sectionLink") && sectionLink != null) {
            SectionNavigator.forSectionLink(sectionLink).launchSection(activity, navFrom)
            return
        }
        val sectionId = item.sectionID
        val section = sectionId?.let { FlipboardManager.instance.user.findSection(it) }
        if (section != null) {
            prepareItem(item, section)
        }
        activity.startActivity(intentFor(activity, item.id, sectionId, isFullScreenItem(activity, item), navFrom))
    }

    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        val remoteId = magazine.remoteid ?: return
        SectionNavigator.forSectionIdParams(remoteId, magazine.title, magazine.service, magazine.feedType)
            .launchSection(context, navFrom)
    }

    @JvmStatic
    fun openProfile(context: Context, magazine: Magazine, navFrom: String) = openMagazine(context, magazine, navFrom)

    /** The items the user liked. */
    @JvmStatic
    fun openLikes(context: Context, userId: String?, navFrom: String) {
        SectionNavigator.forSectionIdParams("flipboard/likes/" + (userId ?: "0"), context.getString(R.string.profile_metric_likes_plural))
            .launchSection(context, navFrom)
    }

    /** Invites friends to the app: shares a link to the user's profile through the share sheet. */
    @JvmStatic
    fun openFindFriends(activity: Activity, userInfo: Any?, navFrom: String) {
        FindFriendsHelper.showFindFriends(activity, userInfo?.toString(), navFrom)
    }

    @JvmStatic
    fun openFriendFinder(context: Context, userId: String?, navFrom: String) {
        FindFriendsHelper.showFindFriends(context, userId, navFrom)
    }

    /** Opens the composer of a post to the section (a magazine or a group). */
    @JvmStatic
    fun openFlipCompose(activity: Activity, profileSectionLink: FeedSectionLink?, sectionId: String?) {
        val intent = Intent(activity, FlipComposeActivity::class.java)
            .putExtra(EXTRA_SECTION_ID, sectionId)
            .putExtra(EXTRA_NAV_FROM, "flip_compose")
        activity.startActivity(intent)
    }
}
