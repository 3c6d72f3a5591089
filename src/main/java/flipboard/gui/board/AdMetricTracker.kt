/*
 * Turns video ad playback progress and user actions into ad metric logs, tracking-URL hits and
 * listener callbacks. Progress reports map a 0–100 percentage to quartiles 0–4 and keep a
 * caller-owned BooleanArray of flags for the quartiles already fired. For each newly reached
 * quartile, the matching metric is logged through FLAdManager and the first matching tracking URL
 * list is hit. The listener is then notified through FlipboardManager's post. Pause, expand and
 * rewind reports log their metric directly and keep no flags.
 */
package flipboard.gui.board

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.ads.AdListener
import flipboard.ads.OmidHelper
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.util.ErrorReporter

/**
 * Synchronized members lock on this single object, so reports that share one flag array read and
 * set it one call at a time.
 */
object AdMetricTracker {
    /**
     * Short path with no feed item, listener or context: quartile 0 then gets volume 0 and logs no
     * Flint impression, and events count as neither from an action nor from the TOC.
     */
    @JvmStatic
    fun reportQuartile(position: Int, itemMetrics: AdMetricValues?, trackings: List<Tracking>?, firedQuartileMetrics: BooleanArray) {
        reportQuartileProgress(null, position, itemMetrics, null, 0f, null, trackings, firedQuartileMetrics, false, false)
    }

    /**
     * [position] must be a number between 0 and 100
     */
    @JvmStatic
    @Synchronized
    fun reportQuartileProgress(feedItem: FeedItem?, position: Int, itemMetrics: AdMetricValues?, uiCallback: AdListener?, duration: Float, context: Context?, trackings: List<Tracking>?, firedQuartileMetrics: BooleanArray, fromAction: Boolean, fromToc: Boolean) {
        // An out-of-range position is only reported as an error, and no flags change.
        if (position !in 0..100) {
            ErrorReporter.report(IllegalStateException("Position percentage is wrong $position"), null)
        } else {
            // Walk back from the current quartile until one that has already been fired
            (position / 25 downTo 0).takeWhile { !firedQuartileMetrics[it] }.forEach { quartile ->
                if (itemMetrics != null) {
                    // The quartile is position / 25. With nothing fired, 60 gives 2, then 1, then
                    // 0, handled in that descending order; if flag 1 is already set, only 2 is
                    // handled. Position 100 reaches index 4, so the array needs five flags. A flag
                    // is set only when metrics exist.
                    firedQuartileMetrics[quartile] = true
                    val impression = itemMetrics.getImpressionForPosition(quartile)
                    FLAdManager.logAdEvent(impression, null, false, fromAction, fromToc)

                    if (trackings == null) {
                        // Without trackings only the metric is logged, but the flag stays set, so
                        // this quartile's URLs and callbacks are not retried later.
                        return@forEach
                    }
                    when (quartile) {
                        0 -> {
                            fireUrls(trackings.firstOrNull { it.start != null }?.start)
                            // Volume is 0 when no context is given.
                            val volume = if (context != null) OmidHelper.getVolume(context) else 0f

                            // Listener calls go through FlipboardManager.post instead of being
                            // invoked inline here.
                            FlipboardManager.instance.post { uiCallback?.onStart(duration, volume) }

                            val flintAd = feedItem?.getFlintAd()
                            if (flintAd != null) {
                                // Impression URLs join the Flint ad's own list with the VAST Ad
                                // Impression list, and either one may be absent.
                                val impressionTrackingUrls = ArrayList<String>()
                                flintAd.impression_tracking_urls?.let { impressionTrackingUrls.addAll(it) }
                                feedItem.vast?.Ad?.Impression?.let { impressionTrackingUrls.addAll(it) }
                                FLAdManager.logImpression(flintAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, impressionTrackingUrls, false)
                                FlipboardManager.instance.post { uiCallback?.onImpression() }

                                // The Firebase event carries the ad type as its content-type
                                // parameter.
                                FlipboardManager.instance.firebaseAnalytics.logEvent("see_ad", Bundle().apply {
                                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, flintAd.ad_type)
                                })
                            }
                        }
                        1 -> {
                            fireUrls(trackings.firstOrNull { it.firstQuartile != null }?.firstQuartile)
                            FlipboardManager.instance.post { uiCallback?.onFirstQuartile() }
                        }
                        2 -> {
                            fireUrls(trackings.firstOrNull { it.midpoint != null }?.midpoint)
                            FlipboardManager.instance.post { uiCallback?.onMidpoint() }
                        }
                        3 -> {
                            fireUrls(trackings.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)
                            FlipboardManager.instance.post { uiCallback?.onThirdQuartile() }
                        }
                        4 -> {
                            fireUrls(trackings.firstOrNull { it.complete != null }?.complete)
                            FlipboardManager.instance.post { uiCallback?.onComplete() }
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun reportPause(itemMetrics: AdMetricValues?, item: Ad?, trackings: List<Tracking>?, fromTOC: Boolean) {
        // Pause keeps no flags, so each repeated pause logs again and fires the first pause URL
        // list again.
        FLAdManager.logAdEvent(itemMetrics?.pause, item, true, fromTOC)
        fireUrls(trackings?.firstOrNull { it.pause != null }?.pause)
    }

    fun reportTapToExpand(itemMetrics: AdMetricValues?, item: Ad?) {
        reportTapToExpand(itemMetrics, item, null, null)
    }

    @Synchronized
    fun reportTapToExpand(itemMetrics: AdMetricValues?, item: Ad?, uiCallback: AdListener?, trackings: List<Tracking>?) {
        FLAdManager.logAdEvent(itemMetrics?.tap_to_expand, item, true, false)
        // Unlike the quartile callbacks, this one runs directly on the calling thread.
        uiCallback?.onTapToExpand()
        fireUrls(trackings?.firstOrNull { it.fullscreen != null }?.fullscreen)
    }

    @JvmStatic
    @Synchronized
    fun reportRewind(itemMetrics: AdMetricValues?, item: Ad?, fromToc: Boolean) {
        FLAdManager.logAdEvent(itemMetrics?.rewind, item, true, fromToc)
    }

    private fun fireUrls(urls: List<String>?) {
        // A null list fires nothing.
        urls?.let { FLAdManager.trackImpressionUrls(it) }
    }
}
