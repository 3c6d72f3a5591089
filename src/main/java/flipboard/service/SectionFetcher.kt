package flipboard.service

import flipboard.model.FeedItem

/** Fetching a section's items, as the section screens ask for it (through [FeedUpdater]). */
object SectionFetcher {
    /** Refreshes the section; returns whether a refresh started. */
    @JvmStatic
    fun refresh(section: Section, wasAutoRefresh: Boolean): Boolean = FeedUpdater.refreshSection(section, wasAutoRefresh)

    /** Loads the next page of the section. */
    @JvmStatic
    fun loadMore(section: Section) = FeedUpdater.loadMore(section)
}

/** Updating several sections at once (the home's stale sections). */
object SectionUpdater {
    /** Refreshes the sections in one request; returns whether a refresh started. */
    @JvmStatic
    fun updateSections(sections: List<Section>, wasAutoRefresh: Boolean): Boolean =
            sections.isNotEmpty() && FeedUpdater.refreshSections(sections, wasAutoRefresh)
}

/** Loads the next page of the section when it has more. */
fun fetchMoreItems(section: Section) {
    if (section.canLoadMore() && !section.isFetching) {
        FeedUpdater.loadMore(section)
    }
}

/**
 * An item that can be shown: it has a type, a group has children, and the user has not flagged
 * or muted it.
 */
fun isValidItem(item: FeedItem?): Boolean {
    if (item == null || item.type == null) {
        return false
    }
    if ((item.isGroup() || item.isAlbum()) && item.items.isNullOrEmpty()) {
        return false
    }
    val user = FlipboardManager.getInstance().user
    return !user.isItemFlagged(item) && !user.isItemMuted(item)
}
