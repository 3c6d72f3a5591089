package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2
import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * Counts what the user does in one visit of a section (flips, items seen and opened, time spent in
 * opened items) and reports the visit when it stops. A visit can be paused while the section is in
 * the background; paused time is not counted.
 */
class SectionUsageTracker @JvmOverloads constructor(private val packageLayout: Boolean = false) {

    /** The counts of the current visit. */
    class Usage {
        var flipCount: Int = 0
        var itemsSeen: Int = 0
        var itemsOpened: Int = 0
        /** Milliseconds spent in items opened from the section. */
        var itemTimeSpent: Long = 0
        var reachedEnd: Boolean = false
        var isActive: Boolean = false
        var isPaused: Boolean = false
        internal var startTime: Long = 0
        internal var pausedAt: Long = 0
        internal var pausedTime: Long = 0
        internal val seenIds = HashSet<String>()
    }

    var usage = Usage()
        private set

    fun setFlipCount(count: Int) {
        usage.flipCount = count
    }

    fun setItemsSeen(count: Int) {
        usage.itemsSeen = count
    }

    fun setItemsOpened(count: Int) {
        usage.itemsOpened = count
    }

    fun setItemTimeSpent(timeSpent: Long) {
        usage.itemTimeSpent = timeSpent
    }

    /** Starts a new visit with zeroed counts and reports the entry. */
    fun start(section: Section, navFrom: String) {
        usage = Usage().apply {
            isActive = true
            startTime = SystemClock.elapsedRealtime()
        }
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.display_style, displayStyle())
        }.submit()
    }

    /** Ends the visit and reports its counts; does nothing when no visit is running. */
    fun stop(section: Section, navFrom: String) {
        val current = usage
        if (!current.isActive) {
            return
        }
        onResume()
        current.isActive = false
        val timeSpent = SystemClock.elapsedRealtime() - current.startTime - current.pausedTime
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.exit, section).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.display_style, displayStyle())
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
            set(UsageEvent.CommonEventData.page_num, current.flipCount)
            set(UsageEvent.CommonEventData.number_items, current.itemsSeen)
            set(UsageEvent.CommonEventData.tap_count, current.itemsOpened)
            set(UsageEvent.CommonEventData.item_time_spent, current.itemTimeSpent)
            set(UsageEvent.CommonEventData.reached_end, current.reachedEnd)
        }.submit()
    }

    fun onPause() {
        val current = usage
        if (current.isActive && !current.isPaused) {
            current.isPaused = true
            current.pausedAt = SystemClock.elapsedRealtime()
        }
    }

    fun onResume() {
        val current = usage
        if (current.isPaused) {
            current.isPaused = false
            current.pausedTime += SystemClock.elapsedRealtime() - current.pausedAt
        }
    }

    /**
     * Reports that an item came into view; [index] is its place in the row that shows it and does
     * not change the count. Each item counts once a visit; the count reaches the section's page
     * through [itemViewEvents].
     */
    fun trackView(section: Section, item: FeedItem, @Suppress("UNUSED_PARAMETER") index: Int) {
        val id = item.id ?: return
        if (usage.seenIds.add(id)) {
            itemViewBus.post(ItemViewEvent(section.tocSection.remoteid, 1))
        }
    }

    /** Counts an item shown in a list layout and reports its impression, once a visit. */
    fun logItemImpression(section: Section, item: FeedItem, navFrom: String) {
        val id = item.id ?: return
        if (usage.seenIds.add(id)) {
            usage.itemsSeen++
            UsageTracker2.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.display, section, item, null).apply {
                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }.submit()
        }
    }

    private fun displayStyle() = if (packageLayout) "package" else "flip"

    /** A stream of events that any part of the app can post to. */
    class Bus<T> {
        private val subject = SerializedSubject<T, T>(PublishSubject.create<T>())

        fun post(event: T) {
            subject.onNext(event)
        }

        fun events(): Observable<T> = subject.asObservable()
    }

    companion object {
        /** Time spent in an item opened from a section (SectionPosition.position, in ms). */
        @JvmField
        val bus = Bus<SectionPosition>()
        private val itemViewBus = Bus<ItemViewEvent>()

        @JvmStatic
        fun events(): Observable<SectionPosition> = bus.events()

        @JvmStatic
        fun itemViewEvents(): Observable<ItemViewEvent> = itemViewBus.events()

        /** Reports the visit so far and goes on counting in a new visit. */
        @JvmStatic
        fun sendUsage(tracker: SectionUsageTracker, section: Section, navFrom: String) {
            tracker.stop(section, navFrom)
            tracker.start(section, navFrom)
        }
    }
}
