package flipboard.service

import flipboard.model.FeedItem

/** The URLs an item needs to show without the network: its images (and, when asked, its article). */
object OfflineUrls {
    @JvmStatic
    fun collect(item: FeedItem, includeArticle: Boolean): List<String> {
        val urls = LinkedHashSet<String>()
        add(item, includeArticle, urls)
        return urls.toList()
    }

    private fun add(item: FeedItem, includeArticle: Boolean, urls: MutableSet<String>) {
        item.availableImage?.getLargestAvailableUrl()?.let { urls.add(it) }
        if (includeArticle) {
            item.sourceURL?.let { urls.add(it) }
        }
        item.items?.forEach { add(it, includeArticle, urls) }
    }
}
