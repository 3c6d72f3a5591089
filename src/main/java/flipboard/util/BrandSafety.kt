package flipboard.util

import android.os.SystemClock
import com.google.firebase.perf.FirebasePerformance
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.FLAdManager
import flipboard.toolbox.RxUtil
import rx.Completable
import rx.Observable

/**
 * Performs brand safety unsafe keyword checks used to ensure that original content items do not
 * contain unsafe words and phrases as well as ensuring that ads can be served alongside the items
 * without violating brand safety requests.
 *
 * Additionally we check for unsafe or inappropriate domain keys.
 *
 * Note that there is a common cache shared between all checkIsBrandSafe calls, keyed by item id
 * and then by ad.
 */

internal object BrandSafety {
    private val log = Log.getLog("brand safety")

    /** Check that every FeedItem in groupItems is safe for [ad] with [keys]; errors if one is not */
    @JvmStatic
    fun checkAllBrandSafe(groupItems: List<FeedItem>, ad: Ad,
                          keys: BrandSafetyKeys): Completable =
        Completable.merge(groupItems.map { item ->
            Completable.fromObservable(RxUtil.wrapObservable(Observable.just(item))
                .doOnNext { if (!isBrandSafe(it, ad, keys))
                    // The error fails the merged Completable, so one unsafe item fails the whole
                    // group.
                    throw IllegalArgumentException("Blacklisted string has been found")
                })
        })

    @JvmStatic
    private fun collectSafetyTexts(item: FeedItem): List<String> = buildList {
        val relatedTopics = item.relatedTopics.mapNotNull { it.title }

        // Only section links of feed type "profile" count as hashtags.
        val hashtags = item.sectionLinks
            ?.filter { it.feedType == "profile" }
            .orEmpty()
            .mapNotNull { it.title }

        val safetyItemStrings = listOfNotNull(
            item.title, item.plainText, item.getStrippedExcerptText(),
            item.sourceURL, item.authorDisplayName, item.captionText
        ).map { it.take(300) }

        addAll(relatedTopics)
        addAll(hashtags)
        addAll(safetyItemStrings)
    }

    /** Map<item id, Map<ad, isSafe>> */
    private val safetyCache = HashMap<String, Map<Ad, Boolean>>()

    @Synchronized
    private fun getCachedSafety(itemId: String, ad: Ad) = safetyCache[itemId]?.get(ad)

    @Synchronized
    private fun putCachedSafety(itemId: String, ad: Ad, isSafe: Boolean) {
        // A new map is built for each put, so a map read earlier never changes.
        safetyCache[itemId] =
            (safetyCache[itemId] ?: emptyMap()) + (ad to isSafe)
    }

    /** Checks all the strings (title, description, etc) in a FeedItem for words or phrases in
      * the blacklist for the item's language, and the item's source for unsafe domains.
      * Items without an id are never safe.
      * */
    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        val rawItemId = item.id ?: return false

        // A lock-free cache lookup comes first. A miss then locks on the item, so different items
        // are checked in parallel, while checks of the same item for different ads wait for each
        // other.
        return getCachedSafety(rawItemId, ad) ?: synchronized (item) {
            // another thread may have stored the result while we waited for the lock
            return getCachedSafety(rawItemId, ad) ?: run {
                val perfTrace = if (AppSettings.current().EnableBrandSafetyPerformanceTracking) {
                    FirebasePerformance.startTrace(CHECK_ITEM_SAFE_TRACE_NAME)
                } else null

                val startTime = SystemClock.elapsedRealtime()
                // A language list such as "en,fr" uses only "en". A missing language falls back to
                // "en".
                val language = item.language?.split(",")?.firstOrNull() ?: "en"
                val blacklist = keys.getRegexForLanguage(language)

                var warnLogMsg = ""

                // The sequence stops at the first keyword hit. A keyword hit returns false before
                // any domain is checked.
                val isSafe = collectSafetyTexts(item).asSequence().mapNotNull {
                    // With no blacklist for the language, no text matches and only the domains
                    // decide.
                    blacklist?.matcher(it)?.takeIf { m -> m.find() }?.group()
                }.firstOrNull()?.let { brandUnsafeString ->
                    warnLogMsg = "Brand unsafe keyword:  \"$brandUnsafeString\" in ${item.shortLogDescription()}"
                    perfTrace?.incrementCounter("item_unsafe_content")
                    false
                } ?: keys.domains.firstOrNull { domain ->
                     getFeedItemDomainSequence(item).any { it.contains(domain, true) }
                }.let { unsafeDomain ->
                    if (unsafeDomain != null) {
                        warnLogMsg = "Brand unsafe domain: $unsafeDomain in item ${item.title}"
                        perfTrace?.incrementCounter("item_unsafe_domain")
                        false
                    } else {
                        perfTrace?.incrementCounter("item_safe")
                        true
                    }
                }

                if (warnLogMsg.isNotBlank()) {
                    if (log.enabled) {
                        android.util.Log.d(logTag(), warnLogMsg)
                    }
                }
                logTiming(item, startTime)
                perfTrace?.stop()
                // Both safe and unsafe results are stored per item id and ad. Items without an id
                // return false before this point and are never cached.
                putCachedSafety(rawItemId, ad, isSafe)
                isSafe
            }
        }
    }

    private fun getFeedItemDomainSequence(item: FeedItem) = sequenceOf(item.sourceDomain, item.sourceURL).filterNotNull()

    private fun FeedItem.shortLogDescription() =
        "item, type \"$type\" title or id \"${title ?: id}\""

    private fun logTag() = Log.tag + if (log === Log.main) "" else ": ${log.name}"

    private fun logTiming(item: FeedItem, startTime: Long) {
        if (log.enabled) {
            android.util.Log.d(logTag(), "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime}" +
                    " ms for ${item.shortLogDescription()}")
        }
    }

    @JvmStatic
    fun isSafeForGroup(item: FeedItem, group: Group?): Boolean {
        // A missing group, ad or key set counts as safe.
        if (group == null) return true
        val ad = item.getFlintAd() ?: return true
        val keys = item.adHolder?.brandSafetyKeys ?: return true
        // all() stops at the first unsafe item.
        return group.items.all { curStageItem -> isBrandSafe(curStageItem, ad, keys) }
    }

    /** Check if item is brand safe for the preceding ad */
    @JvmStatic
    fun isSafeWithPrecedingAd(item: FeedItem, group: Group?): Boolean {
        if (group == null) return true
        // This is the preceding ad
        val ref = group.items.firstOrNull { it.getFlintAd() != null } ?: return true
        val ad = ref.getFlintAd() ?: return true
        val keys = ref.adHolder?.brandSafetyKeys ?: return true
        return isBrandSafe(item, ad, keys)
    }

    /**
     *  Checks every item in [itemsToCheck] against the brand safety keys of [adHolder] in the
     *  background, filling the safety cache.
     */
    @JvmStatic
    fun checkItemsForAdHolder(itemsToCheck: List<FeedItem>, adHolder: FLAdManager.PlacedAd) {
        val keys = adHolder.brandSafetyKeys ?: return
        // Nothing is done with the results here; later checks read them from the cache.
        Completable.merge(itemsToCheck.map { item ->
            Completable.fromObservable(RxUtil.wrapObservable(Observable.just(item))
                .doOnNext { isBrandSafe(it, adHolder.ad, keys) })
        })
            .subscribe()
    }

}

private const val CHECK_ITEM_SAFE_TRACE_NAME = "checkIsBrandSafe"
