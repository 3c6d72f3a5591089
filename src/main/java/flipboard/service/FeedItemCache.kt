package flipboard.service

import flipboard.model.FeedItem

import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * This is an in-memory cache for recently seen items.
 */
object FeedItemCache {
    // Initial capacity only; the map grows as needed. Items are held weakly too, since an item
    // holds its id, the key: an entry goes once nothing else holds its item.
    private val itemsById = WeakHashMap<String, WeakReference<FeedItem>>(200)

    /**
     * Add a feed item to the recently seen item cache
     */
    fun cacheItem(item: FeedItem): FeedItem?  {
        // Returns the item previously cached under the same id, which this one replaces.
        return itemsById.put(item.id, WeakReference(item))?.get()
    }

    /**
     * Get a feed item from the recently seen item cache
     */
    fun getCachedItem(id: String): FeedItem? {
        // Null if the id was never cached or its key has been collected.
        return itemsById[id]?.get()
    }

    /** Forgets every cached item (the user changed). */
    @Synchronized
    fun clear() {
        itemsById.clear()
    }

}
