package flipboard.usage

import android.content.Intent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Builds the usage events of sections and items, with the section's and item's ids filled in.
 * The create... calls return the event unsent; the track... calls submit it.
 */
object UsageTracker2 {

    /** An event about the section (and item, when given). */
    @JvmStatic
    @JvmOverloads
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?,
                    item: FeedItem? = null, navFrom: String? = null): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            event.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.idString)
            event.set(UsageEvent.CommonEventData.item_type, item.type)
            event.set(UsageEvent.CommonEventData.url, item.sourceURL)
            event.set(UsageEvent.CommonEventData.partner_id, item.articlePartnerID)
        }
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        return event
    }

    @JvmStatic
    fun event(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?): UsageEvent =
        createEvent(category, action, section)

    @JvmStatic
    fun createSectionEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?): UsageEvent =
        createEvent(category, action, section)

    /** A tap on a control of a section of the given feed type. */
    @JvmStatic
    fun createTapEvent(feedType: String?, target: String): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, feedType)
            .set(UsageEvent.CommonEventData.target_id, target)

    /** Something shared into the app from another app. */
    @JvmStatic
    fun createShareEvent(feedType: String?, navFrom: String?): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, feedType)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)

    /** Submits the launch of the app from outside (a widget, a link), as the intent tells. */
    @JvmStatic
    fun trackLaunch(intent: Intent?, sectionId: String?, itemId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
            .set(UsageEvent.CommonEventData.type, intent?.getStringExtra("launch_from"))
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.item_id, itemId)
            .set(UsageEvent.CommonEventData.url, intent?.dataString)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    @JvmStatic
    fun trackIntentLaunch(intent: Intent?, sectionId: String?, itemId: String?, navFrom: String?) =
        trackLaunch(intent, sectionId, itemId, navFrom)

    /** Submits the opening of a roundup item, at the given position in it. */
    @JvmStatic
    fun trackRoundup(section: Section?, item: FeedItem, index: Int) {
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item)
            .set(UsageEvent.CommonEventData.method, "roundup")
            .set(UsageEvent.CommonEventData.page_num, index)
            .submit()
    }

    /** How an ad was served (its ad type), for the method datum. */
    @JvmStatic
    fun methodFor(ad: Ad?): String? = ad?.ad_type

    /** For an item that came from an ad, how the ad was served; null for other items. */
    @JvmStatic
    fun methodFor(item: FeedItem): String? = methodFor(item.getFlintAd())
}
