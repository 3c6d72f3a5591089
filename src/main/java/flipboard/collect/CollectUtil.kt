package flipboard.collect

import flipboard.item.DetailItem
import flipboard.item.WebDetailItem
import flipboard.model.FeedItem
import flipboard.util.Log

object CollectUtil {
    private val log = Log.getLog("collect")

    /**
     * The reader page for an item: its web page when it has one, else null. With reportMissing
     * set (the item the user tapped), a null result is logged with the item's id and type.
     */
    @JvmStatic
    fun toDetailItem(item: FeedItem, reportMissing: Boolean): DetailItem? {
        val url = item.sourceURL
        if (url.isNullOrBlank() || item.isSection() || item.isGroup()) {
            if (reportMissing) {
                log.warn("no reader page for item %s of type %s", item.id, item.type)
            }
            return null
        }
        return WebDetailItem(item.id, url)
    }
}
