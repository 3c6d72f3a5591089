package flipboard.service

import flipboard.model.FeedItem

/**
 * Helper container class for the case where we have a list of FeedItems and a paging indicator
 */
internal class FeedItemsResult
(resultItems: List<FeedItem>, var hasMore: Boolean) {

    // Keeps the given list as is; only hasMore can be changed later.
    val items: List<FeedItem> = resultItems

}
