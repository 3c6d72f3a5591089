/*
 * Records search analytics as usage events. Each log method creates an event with its own action
 * in the search category, sets the fields it has, and submits it at once. logReceive also finishes
 * an optional performance Trace by attaching attributes and stopping it, so the caller starts the
 * trace and must not use it afterwards. The object also holds shared state typed by SearchState in
 * listeners, and a label table for feed types.
 */
package flipboard.gui.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.messaging.AdHistory
import flipboard.toolbox.usage.UsageEvent

object SearchEvents {
    @JvmStatic
    val listeners = AdHistory<SearchState>()

    /**
     * Maps the three feed type constants to lowercase labels. Looking up any other feed type
     * returns null. The map is mutable and shared by every caller.
     */
    @JvmStatic
    val feedTypeLabels = hashMapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine")

    @JvmStatic
    fun logEnterSearchBar() {
        UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit()
    }

    @JvmStatic
    fun logReceive(searchTerm: String, userInput: String, numberItems: Int, searchType: String,
                   topResultOffered: Int, navFrom: String, timeSpent: Long, success: Int,
                   trace: Trace?) {
        // The user's input goes into item_why, kept apart from searchTerm.
        UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.number_items, numberItems)
            set(UsageEvent.CommonEventData.item_type, searchType)
            set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
            set(UsageEvent.CommonEventData.success, success)
        }.submit()

        // Trace attributes are strings, so the counts are converted with toString. stop() runs
        // after the attributes are set. A null trace skips only this block; the usage event above
        // is still submitted.
        trace?.apply {
            putAttribute("search_term", searchTerm)
            putAttribute("search_type", searchType)
            putAttribute("number_items", numberItems.toString())
            putAttribute("nav_from", navFrom)
            putAttribute("success", success.toString())
            stop()
        }
    }

    @JvmStatic
    fun logNavigate(searchTerm: String, userInput: String, itemId: Int,
                    item: SearchResultItem, topResultSelected: Int, navFrom: String, timeSpent: Long) {
        // type and section_id come from the selected item's feedType and remoteid, while itemId is
        // passed in separately.
        UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.type, item.feedType)
            set(UsageEvent.CommonEventData.item_id, itemId)
            set(UsageEvent.CommonEventData.section_id, item.remoteid)
            set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
        }.submit()
    }

    /**
     * Both term and input may be null and are passed to set as they are.
     */
    @JvmStatic
    fun logInteract(searchTerm: String?, userInput: String?, type: String) {
        UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.type, type)
        }.submit()
    }

    /**
     * Only Results carries data: the list and the query that produced it. Empty and Idle are
     * classes, not objects, so each use is a new instance and should be matched with `is`, not by
     * identity.
     */
    sealed class SearchState {
        class Results(val searchResults: List<SearchResultItem>, val query: String) : SearchState()
        class Empty : SearchState()
        class Idle : SearchState()
    }
}
