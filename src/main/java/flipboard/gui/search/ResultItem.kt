package flipboard.gui.search

import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.Section

/**
 * A row of the search results; [viewType] picks its view holder in SearchResultsAdapter.
 */
open class ResultItem(val viewType: Int) {
    companion object {
        const val TYPE_TOPIC = 0
        const val TYPE_MAGAZINE = 1
        const val TYPE_GENERAL = 2
        const val TYPE_MORE = 3
        const val TYPE_MORE_NAVIGATE = 4
        const val TYPE_HEADER = 5
        const val TYPE_NO_RESULTS = 6
        const val TYPE_LOADING = 8
        const val TYPE_STORY = 9
        const val TYPE_FETCHING = 10

        /** Shown alone when a search found nothing. */
        @JvmField
        val NO_RESULTS = ResultItem(TYPE_NO_RESULTS)

        /** Shown alone while the first results of a query load. */
        @JvmField
        val LOADING = ResultItem(TYPE_LOADING)

        /** Shown at the end of the list while more results load. */
        @JvmField
        val FETCHING = ResultItem(TYPE_FETCHING)
    }
}

/** The title of a group of results; [showSeparator] draws a line above all but the first. */
class HeaderResultItem(val title: String, val showSeparator: Boolean) : ResultItem(TYPE_HEADER)

class TopicTagResultItem(val item: SearchResultItem) : ResultItem(TYPE_TOPIC)

class MagazineResultItem(val item: SearchResultItem) : ResultItem(TYPE_MAGAZINE)

/** Any other result, such as a profile. */
class GeneralResultItem(val searchResultItem: SearchResultItem) : ResultItem(TYPE_GENERAL)

class StoryResultItem(val feedItem: FeedItem, val section: Section) : ResultItem(TYPE_STORY)

/**
 * "See all" of a group: a search of [searchQuery] in [category], or for social groups the
 * category's own list, opening [relatedItem] when there is one.
 */
class MoreResultItem(val title: String, val searchQuery: String, val category: String, val isSocial: Boolean = false, val relatedItem: String? = null) : ResultItem(TYPE_MORE)

/** "See all" that opens the section [target] instead of searching. */
class MoreNavigateResultItem(val title: String, val target: String) : ResultItem(TYPE_MORE_NAVIGATE)
