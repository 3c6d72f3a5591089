/*
 * Routes a tap on a feed item to the screen that should show it. openItem sends post items that
 * are neither flipmag nor RSS items to a custom tab when CustomTabsHelper reports it enabled. It
 * adds share, add-to-magazine and comments actions as pending intents and submits an item-enter
 * usage event before launching. Every other case falls through to openItemDefault. That function
 * unwraps native ads after logging the click, hands section links, albums, status items and phone
 * videos to their own launchers, and passes the rest to startItemActivity. startItemActivity opens
 * either the new detail view over the section's leaf items or the legacy detail activity through
 * ActivityUtils.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.support.customtabs.CustomTabsIntent
import android.view.View
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.collect.CollectUtil
import flipboard.core.R
import flipboard.detail.DetailViewActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.referrer.ReferrerUtil
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.RxUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2
import flipboard.util.ActivityUtils
import flipboard.util.CustomTabsLauncher
import flipboard.util.ErrorReporter
import flipboard.util.ItemActionLauncher
import flipboard.util.VideoLauncher

fun openItem(item: ValidItem, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity, openedFromSeneca: Boolean, clickedView: View?, navFrom: String) {
    // Only this combination reaches the custom tab; a disabled helper or any other item type ends
    // in openItemDefault below.
    if (item is PostItem && !item.legacyItem.isFlipmagItem() && !item.legacyItem.isRssItem()) {
        if (CustomTabsHelper.isEnabled()) {
            val shareIcon = CustomTabsHelper.loadIcon(activity, R.drawable.ic_share)
            val sharePI = Intent(activity, IntentShareActivity::class.java).apply {
                putExtra("source_url", item.sourceUrl)
                putExtra("extra_section_id", section.tocSection.remoteid)
                putExtra("item_id", item.id)
                putExtra("flipboard_nav_from", "detail")
            }.let { intent ->
                PendingIntent.getActivity(activity.applicationContext, SHARE_REQ_CODE,
                        intent, PendingIntent.FLAG_CANCEL_CURRENT)
            }

            val addPI = Intent(activity, ShareActivity::class.java).apply {
                putExtra(Intent.EXTRA_TEXT, item.sourceUrl)
                putExtra("flipboard.extra.navigating.from", "detail")
            }.let {
                // The share and add intents target different activity classes, so they stay
                // distinct pending intents despite the shared request code. FLAG_CANCEL_CURRENT
                // replaces any earlier one with the same target, so extras from a previously
                // opened item are not reused.
                PendingIntent.getActivity(activity.applicationContext, SHARE_REQ_CODE,
                        it, PendingIntent.FLAG_CANCEL_CURRENT)
            }

            val commentsPI = run {
                val intent = CommentsActivity.intentFor(activity, section, item.legacyItem,
                        navFrom, false)
                PendingIntent.getActivity(activity.applicationContext, SHARE_REQ_CODE,
                        intent, PendingIntent.FLAG_CANCEL_CURRENT)
            }

            val backIcon = CustomTabsHelper.loadIcon(activity, R.drawable.ic_arrow_back)

            val intentBuilder = CustomTabsIntent.Builder(activity.customTabsSession)
                    .setToolbarColor(RxUtil.getColor(activity, R.color.background_light))
                    .also {
                        // Start and exit animations are set only when transitions are enabled;
                        // otherwise the custom tab uses its default animations.
                        if (FlipboardManager.instance.shouldAnimateTransitions()) {
                            it.setStartAnimations(activity, R.anim.slide_in_from_end, R.anim.stack_push)
                            it.setExitAnimations(activity, R.anim.stack_pop, R.anim.slide_out_to_end)
                        }
                    }
                    .setActionButton(shareIcon, activity.getString(R.string.share_button), sharePI)
                    .addMenuItem(activity.getString(R.string.action_sheet_add_to_magazine), addPI)
                    .addMenuItem(activity.getString(R.string.social_action_commentary), commentsPI)
                    .setCloseButtonIcon(backIcon)
                    .setSecondaryToolbarColor(RxUtil.getColor(activity, R.color.true_black))
                    .build()

            // A failure to build or parse the referrer is reported but does not stop the launch.
            // The referrer is built again below for CustomTabsLauncher.
            try {
                intentBuilder.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(ReferrerUtil.buildReferer(item)))
            } catch (e: Exception) {
                ErrorReporter.report(IllegalArgumentException("Error trying to set referrer on custom tab", e), null)
            }

            // The enter event is submitted before the tab opens. The method field is set only for
            // posts, and target_id is null when the item has no topic section link.
            UsageTracker2.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item.legacyItem, null).apply {
                if (item.legacyItem.isPost()) {
                    set(UsageEvent.CommonEventData.method, UsageTracker2.methodFor(item.legacyItem))
                }
                set(UsageEvent.CommonEventData.target_id, item.legacyItem.topicSectionLink?.topicTag)

                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }.submit(true)

            // elapsedRealtime is monotonic, so the stored opening time is unaffected by changes to
            // the wall clock.
            val openingMillis = SystemClock.elapsedRealtime()

            // The callback is stored on the activity before launch so it already holds this item,
            // section and opening time when the tab reports back.
            activity.customTabsCallback = CustomTabsHelper.CustomTabsCallback(openingMillis, section, item)

            val referrerString = ReferrerUtil.buildReferer(item)
            // The AMP URL is preferred whenever the item has one.
            val sourceUrl = item.ampUrl ?: item.sourceUrl
            CustomTabsLauncher.launch(activity, intentBuilder, Uri.parse(sourceUrl), referrerString,
                    CustomTabsHelper.CustomTabsListener(item, section, pagesSinceLastAd, activity, openedFromSeneca, clickedView, navFrom))
            // Returning here keeps openItemDefault from also opening the item.
            return
        }
    }

    openItemDefault(item, section, pagesSinceLastAd, activity, openedFromSeneca, clickedView, navFrom)

}

internal fun openItemDefault(item: ValidItem, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity, openedFromSeneca: Boolean, clickedView: View?, navFrom: String) {
    val unwrappedItem: ValidItem?
    val ad: Ad?
    if (item is NativeAdItem) {
        // The click is logged before the deeplink check, so deeplink ads are counted too.
        FLAdManager.logAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
        if (item.flintAd.deeplink_clicks) {
            // deeplink ads open their source url directly
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceUrl)))
            return
        } else {
            // Dispatch below uses the wrapped content. The ad is kept for section attribution and
            // metric logging, while the launchers still receive the wrapper's legacyItem.
            unwrappedItem = item.item
            ad = item.flintAd
        }
    } else {
        unwrappedItem = item
        ad = null
    }

    if (unwrappedItem is SectionCoverItem) {
        // section covers don't open anything
        return
    } else if (unwrappedItem is SectionLinkItem) {
        val sectionLink = unwrappedItem.sectionLink
        // Passing the ad and the current section as parent lets the linked section record the ad
        // id, method, metrics and linkedSectionId.
        SectionNavigator.forSectionLink(sectionLink, ad, /*parent*/ section).launchSection(activity, "section_item")
    } else if (unwrappedItem is AlbumItem) {
        ItemActionLauncher.launch(item.legacyItem, activity, "item-album")
    } else if (unwrappedItem is StatusItem) {
        ItemActionLauncher.launch(item.legacyItem, section, activity, "layout_item", false)
    } else {
        val intent: Intent
        // On tablets videos and roundups get no special handling, and the full-screen flag is
        // always false.
        if (FlipboardManager.instance.isTablet()) {
            intent = ActivityUtils.intentFor(activity, item.id, section.tocSection.remoteid, false, navFrom)
        } else {
            // Phone videos play directly and never reach startItemActivity.
            if (unwrappedItem is VideoItem) {
                VideoLauncher.playFeedItemVideo(activity, section.tocSection.remoteid, null, item.legacyItem, null, navFrom, true)
                return
            } else if (item is RoundupItem) {
                UsageTracker2.trackRoundup(section, item.legacyItem, 0)
            }

            intent = ActivityUtils.intentFor(activity, item.id, section.tocSection.remoteid,
                    ActivityUtils.isFullScreenItem(activity, item.legacyItem), navFrom)
            // The Seneca extras are added only on the phone path.
            if (openedFromSeneca) {
                intent.putExtra("launched_by_flipboard_activity", true)
                intent.putExtra("opened_from_seneca", true)
            }
        }
        startItemActivity(intent, item, ad, section, pagesSinceLastAd, activity, clickedView)
    }
}

private fun startItemActivity(intent: Intent, item: ValidItem, ad: Ad?, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity, view: View?) {
    // The preference defaults to false, so the legacy branch runs unless it is switched on.
    if (FlipboardManager.instance.prefs.getBoolean("pref_key_show_new_detail_view", false)) {
        // items we support are always leaf items
        val collectionList = section.items.flatMap { if (it.isGroup()) it.items ?: emptyList() else listOf(it) }.mapNotNull { CollectUtil.toDetailItem(it, false) }

        val itemToCollect = CollectUtil.toDetailItem(item.legacyItem, true)

        // indexOf relies on equality between detail items. The tapped item is converted with true,
        // unlike the list entries, which use false. In the example above, tapping C gives 2.
        val startIndex = collectionList.indexOf(itemToCollect)

        // If the tapped item is missing from the list, indexOf returns -1 and check throws
        // IllegalStateException instead of opening the detail view.
        check(startIndex >= 0 && startIndex < collectionList.size) { "$startIndex is not in 0..${collectionList.size}" }
        val detailIntent = Intent(activity, DetailViewActivity::class.java)
        detailIntent.putExtra(DetailViewActivity.EXTRA_SECTION_ID, section.tocSection.remoteid)
        detailIntent.putParcelableArrayListExtra(DetailViewActivity.EXTRA_ITEMS, DetailViewActivity.toArrayList(collectionList))
        detailIntent.putExtra(DetailViewActivity.EXTRA_START_INDEX, startIndex)
        activity.startActivity(detailIntent)
    } else {
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        // make sure the section knows the item being opened
        if (section.getItem(item.id) == null) {
            section.addItems(listOf(item.legacyItem))
        }

        if (FlipboardManager.instance.isTablet() && view != null) {
            // The activity scales up from the clicked view's own bounds: origin 0,0 and the view's
            // width and height.
            val opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                    view.width, view.height).toBundle()
            ActivityUtils.startActivity(activity, item.legacyItem,
                    section, intent, DetailLaunchOptions.defaultOptions(), opts)
        } else {
            ActivityUtils.startActivity(activity, item.legacyItem,
                    section, intent, DetailLaunchOptions.defaultOptions())
            if (item is ImageItem) {
                // Image items fade in. When the item carries a tap_to_expand metric, it is logged
                // together with the ad that wrapped it, if any.
                activity.overridePendingTransition(R.anim.fade_in, 0)
                item.adMetricValues?.tap_to_expand?.let {
                    FLAdManager.logAdEvent(it, ad, true, false)
                }
            }
        }
    }
}

/**
 * Request code shared by all three custom-tab action pending intents.
 */
private const val SHARE_REQ_CODE = 7777
