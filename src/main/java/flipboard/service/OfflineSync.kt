/*
 * Stores each section and downloads up to a set number of its linked article pages on an I/O
 * thread, then reports on the main thread how many pages were kept. Each page is fetched
 * synchronously one after another, and each step passes only pages not yet in the preload cache.
 * Every kept page is scanned for scripts and style sheets, which are handed to the download cache.
 * The file set and the counters are shared by all pages of one sync.
 */
package flipboard.service

import android.app.Activity
import android.widget.Toast
import flipboard.io.PreloadedContentCache
import flipboard.io.SectionCache
import flipboard.res.R
import flipboard.util.Log
import flipboard.util.NetworkCache
import okhttp3.HttpUrl
import okhttp3.Request
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Makes sections readable offline: their items are stored, the article pages they link to are
 * downloaded into [PreloadedContentCache], and what those pages load into [NetworkCache]. Says
 * when done, with the number of pages kept.
 */
class OfflineSync(private val activity: Activity, private val sections: List<Section>) {
    private val resourceCount = AtomicInteger()
    private val resourceBytes = AtomicLong()
    /**
     * A URL enters this set only once, so a style sheet shared by ten pages is fetched once per
     * sync.
     */
    private val resourcesFetched = ConcurrentHashMap.newKeySet<String>()

    fun start() {
        val manager = FlipboardManager.getInstance()
        // Without a network nothing is stored or fetched.
        if (!manager.networkManager.isNetworkAvailable()) {
            Toast.makeText(activity, R.string.network_not_available, Toast.LENGTH_SHORT).show()
            return
        }
        // concatMap keeps the pages in order, and count emits once, after the last section.
        Observable.from(sections)
                .subscribeOn(Schedulers.io())
                .map { section ->
                    SectionCache.put(section)
                    // distinct runs before take: 40 items holding 35 different URLs yield the
                    // first 30 of them.
                    section.items.mapNotNull { it.sourceURL }.distinct().take(MAX_PAGES_PER_SECTION)
                }
                .concatMap { urls -> Observable.from(urls) }
                .filter { url -> !PreloadedContentCache.isCached(url) }
                .map { url -> download(url) }
                .filter { it }
                .count()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ count ->
                    log.info("offline: %d pages kept, %d files they load fetched so far (%d bytes)", count, resourceCount.get(), resourceBytes.get())
                    Toast.makeText(activity, activity.getString(R.string.offline_sync_done_format, count), Toast.LENGTH_SHORT).show()
                }, { e ->
                    log.warn("offline sync failed: %s", e.message ?: "")
                    // download catches its own errors, so this is reached only when another step
                    // throws, such as storing a section.
                    Toast.makeText(activity, R.string.please_try_again_later, Toast.LENGTH_SHORT).show()
                })
    }

    /** Fetches one page; true when it was kept. */
    private fun download(url: String): Boolean {
        return try {
            val request = Request.Builder().url(url).build()
            FlipboardManager.getInstance().networkManager.client.newCall(request).execute().use { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val type = body.contentType()
                    val bytes = body.bytes()
                    // A missing type falls back to text/html and utf-8; parameters are dropped
                    // from the stored type, and the charset is kept apart.
                    PreloadedContentCache.put(url, bytes, type?.let { "${it.type()}/${it.subtype()}" } ?: "text/html",
                            type?.charset()?.name() ?: "utf-8")
                    // The request of the response serves as the base for relative resource paths.
                    prefetchResources(response.request().url(), String(bytes, type?.charset() ?: Charsets.UTF_8))
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            // A failed page counts as not kept; the sync goes on.
            log.debug("offline page %s failed: %s", url, e.message ?: "")
            false
        }
    }

    /**
     * What the page loads (its scripts and style sheets) goes into the download cache, counted,
     * each file once per sync.
     */
    private fun prefetchResources(page: HttpUrl, html: String) {
        // Each match fills one group (1 for a script, 2 for a style sheet); paths that cannot be
        // resolved are dropped.
        RESOURCES.findAll(html).mapNotNull { page.resolve(it.groupValues[1].ifEmpty { it.groupValues[2] })?.toString() }
                .filter { resourcesFetched.add(it) }
                .forEach { NetworkCache.prefetchCounted(it, resourceCount, resourceBytes) }
    }

    companion object {
        const val MAX_PAGES_PER_SECTION = 30
        /**
         * Matches double-quoted attributes only, and links only when rel comes before href.
         */
        private val RESOURCES = Regex("<script[^>]+src=\"([^\"]+)\"|<link[^>]+rel=\"stylesheet\"[^>]+href=\"([^\"]+)\"")
        private val log = Log.getLog("offline")
    }
}
