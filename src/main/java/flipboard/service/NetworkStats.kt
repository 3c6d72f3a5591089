package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Counters of the app's network use: requests served from the local cache by kind, and the
 * hosts the app talked to.
 */
object NetworkStats {
    /** Item types whose social activity can be fetched. */
    @JvmField
    val activityItemTypes: Set<String> = setOf("post", "status", "image", "video", "album", "audio")

    @JvmField val imageRequests = AtomicInteger()
    @JvmField val imageBytes = AtomicLong()
    @JvmField val flipmagRequests = AtomicInteger()
    @JvmField val flipmagBytes = AtomicLong()
    @JvmField val rssRequests = AtomicInteger()
    @JvmField val rssBytes = AtomicLong()
    @JvmField val otherRequests = AtomicInteger()
    @JvmField val otherBytes = AtomicLong()

    /** Requests per host. */
    private val requestsByHost = ConcurrentHashMap<String, AtomicInteger>()

    /** Counts one request to the URL's host. */
    @JvmStatic
    fun trackNetworkUrl(url: String) {
        val host = okhttp3.HttpUrl.parse(url)?.host() ?: return
        requestsByHost.getOrPut(host) { AtomicInteger() }.incrementAndGet()
    }

    /** Requests counted for the host so far. */
    @JvmStatic
    fun requestCount(host: String): Int = requestsByHost[host]?.get() ?: 0

    /**
     * The full item an activity item (a like, a share) refers to, when it was seen recently;
     * null otherwise.
     */
    @JvmStatic
    fun resolveActivityItem(item: FeedItem): FeedItem? {
        val id = item.id ?: return null
        return FeedItemCache.getCachedItem(id)?.takeIf { it !== item }
    }
}
