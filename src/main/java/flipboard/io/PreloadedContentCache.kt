package flipboard.io

import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.util.LinkedHashMap

/**
 * Article pages downloaded ahead of reading (by the offline sync), served to the article web
 * view instead of the network. Holds the most recent [MAX_ENTRIES] pages.
 */
object PreloadedContentCache {
    const val MAX_ENTRIES = 200

    private class Entry(val bytes: ByteArray, val mimeType: String, val encoding: String)

    private val entries = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean = size > MAX_ENTRIES
    }

    /** The entry the last isCached() call found, per thread, for createResponse(). */
    private val lastFound = ThreadLocal<Entry?>()

    @JvmStatic
    fun put(url: String, bytes: ByteArray, mimeType: String = "text/html", encoding: String = "utf-8") {
        synchronized(entries) {
            entries[url] = Entry(bytes, mimeType, encoding)
        }
    }

    /** Whether the page is kept; a kept one is then served by [createResponse]. */
    @JvmStatic
    fun isCached(url: String?): Boolean {
        val entry = url?.let { synchronized(entries) { entries[it] } }
        lastFound.set(entry)
        return entry != null
    }

    /** The response for the page the last [isCached] call found on this thread, or null. */
    @JvmStatic
    fun createResponse(): WebResourceResponse? {
        val entry = lastFound.get() ?: return null
        lastFound.set(null)
        return WebResourceResponse(entry.mimeType, entry.encoding, ByteArrayInputStream(entry.bytes))
    }

    @JvmStatic
    fun clear() {
        synchronized(entries) { entries.clear() }
    }
}
