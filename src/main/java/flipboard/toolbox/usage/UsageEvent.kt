package flipboard.toolbox.usage

import android.os.Build
import rx.functions.Func0
import java.util.ArrayDeque
import java.util.LinkedHashMap

/**
 * One usage event: what was done (action) in which part of the app (category), with its event
 * data. [submit] stamps the common properties from the usage manager and queues it for upload.
 * Events come from a small pool: the manager hands them back through [recycle] once uploaded.
 */
class UsageEvent private constructor() {

    enum class EventAction {
        activated, click, click_notification, crash_report, display, display_error, edit,
        end_of_feed, enter, enter_bar, exit, install_attribution, interact, join_group, navigate,
        receive, receive_contributor_invite, reload, save_image, schedule_notification,
        system_notification, tap_action, tap_followers, tap_logo, trigger_notification, share,
        tap_magazines, tap_groups, tap_flips, tap_likes, create, delete
    }

    enum class EventCategory {
        alert, app, email, firstlaunch, general, item, magazine, profile, push_message, search,
        section, social
    }

    enum class ProductType {
        flipboard, notification
    }

    /** Keys of the event data. */
    enum class CommonEventData {
        display_style, item_id, item_type, item_why, magazine_id, method, nav_from, number_items,
        page_num, partner_id, search_term, section_id, source, success, tap_count, target_id,
        time_spent, top_result_offered, top_result_selected, type, url, item_time_spent, reached_end
    }

    enum class MethodEventData {
        anonymous_user, cover, existing_user, new_user, overflow_menu, unknown
    }

    enum class EventDataType {
        add_another_magazine, add_to_home, category_selector, connect, create_account,
        empty_token, no_network, personalize, remove_from_home
    }

    var event_action: EventAction? = null
        private set
    var event_category: EventCategory? = null
        private set
    var prod_type: ProductType? = null
        internal set

    /** Common properties (time, device, session, user, app version...), set by [submit]. */
    val properties: MutableMap<String, Any?> = LinkedHashMap()

    /** The event's own data, keyed by [CommonEventData] names or free keys. */
    val event_data: MutableMap<String, Any?> = LinkedHashMap()

    /** Sets one datum; a null value removes it. Enum values are stored by name. */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    operator fun set(key: String, value: Any?): UsageEvent {
        if (value == null) {
            event_data.remove(key)
        } else {
            event_data[key] = if (value is Enum<*>) value.name else value
        }
        return this
    }

    operator fun get(key: CommonEventData): Any? = event_data[key.name]

    fun submit() {
        submit(false)
    }

    /**
     * Stamps the common properties and queues the event; without a usage manager (before start-up
     * set one) the event is dropped.
     */
    fun submit(alsoSendToFirebase: Boolean) {
        val manager = getUsageManager?.call() ?: return
        fillProperties(manager)
        manager.submit(this, alsoSendToFirebase)
    }

    /** Writes the properties that every event carries, read from the manager at this moment. */
    fun fillProperties(manager: UsageManager) {
        if (prod_type == null) {
            prod_type = manager.productType
        }
        properties["time"] = System.currentTimeMillis()
        properties["utc_offset"] = manager.utcOffsetMinutes
        properties["app_version"] = manager.version
        manager.udid?.let { properties["unique_id"] = it }
        manager.sessionId?.let { properties["session_id"] = it }
        properties["user_id"] = manager.userId
        manager.appMode?.let { properties["app_mode"] = it }
        manager.activatedVersion?.let { properties["activated_version"] = it }
        manager.runningExperiments?.let { properties["ab_tests"] = it }
        manager.contentGuideEdition?.let { properties["content_guide_edition"] = it }
        manager.networkOperatorName?.let { properties["network_operator"] = it }
        manager.network?.let { properties["network"] = it }
        manager.fromBriefing?.let { properties["from_briefing"] = it }
        manager.referringCampaign?.let { properties["referring_campaign"] = it }
        properties["os"] = "android"
        properties["os_version"] = Build.VERSION.RELEASE
        properties["device_model"] = Build.MODEL
        if (manager.isChina) {
            properties["china"] = true
        }
    }

    private fun reset() {
        event_action = null
        event_category = null
        prod_type = null
        properties.clear()
        event_data.clear()
    }

    override fun toString(): String {
        return "UsageEvent($event_category/$event_action $event_data)"
    }

    companion object {
        private const val MAX_POOL_SIZE = 32
        private val pool = ArrayDeque<UsageEvent>()

        /** Gives the manager that submitted events go to; set at start-up. */
        @JvmStatic
        var getUsageManager: Func0<out UsageManager>? = null

        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent {
            val event = synchronized(pool) { pool.pollFirst() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            return event
        }

        @JvmStatic
        fun create(action: EventAction, category: EventCategory, productType: ProductType?): UsageEvent {
            return create(action, category).also { it.prod_type = productType }
        }

        /** Hands uploaded (or cached) events back to the pool. */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    if (pool.size >= MAX_POOL_SIZE) break
                    if (pool.none { it === event }) {
                        event.reset()
                        pool.addLast(event)
                    }
                }
            }
        }
    }
}
