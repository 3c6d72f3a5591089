/*
 * Shows an MRAID ad as a feed item, with a promoted label above an MRAID view whose script comes
 * from the feed item or from a shared-preference override. bind runs once. It wires the MRAID
 * view's native-feature callbacks for browser, phone, SMS, video, expand and close to click and
 * event logging, then loads the script. onMeasure scales the ad to fit the space left under the
 * label and stores the scaled size, which onLayout then uses to center both children. Visibility
 * changes go to the viewability tracker, which calls back trackImpression and trackViewTime, and
 * an ad session, when one was created, is finished on detach.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.ads.AdSession
import flipboard.ads.AdViewListener
import flipboard.resources.R
import flipboard.gui.MeasuringLayout
import flipboard.gui.bindDimensionPixelSize
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.RxUtil
import flipboard.toolbox.activation.ActivatableView
import flipboard.util.ActivityUtils
import flipboard.util.AdViewabilityTracker
import flipboard.util.ViewUtil

/**
 * The view is its own impression listener: it passes itself to the AdViewabilityTracker it owns.
 */
class MraidAdItemView(context: Context)
    : MeasuringLayout(context), AdViewListener, AdItem, ActivatableView, AdViewabilityTracker.ImpressionListener {

    override fun getItem() = contentItem
    override fun getView() = this
    /**
     * Taps are handled inside the MRAID content, so item click listeners are dropped and touches
     * are never intercepted.
     */
    override fun setItemClickListener(index: Int, listener: View.OnClickListener?) {}
    override fun shouldIntercept(index: Int) = false
    override fun isExpanded() = false
    private val promotedTextView: TextView by bindView(R.id.mraid_ad_promotion)
    /**
     * Set only in bind. getItem, trackImpression, trackViewTime and click tracking throw if they
     * run before bind received a non-null item.
     */
    private lateinit var contentItem: FeedItem
    private val itemSpaceOverflow: Int by bindDimensionPixelSize(R.dimen.item_space_overflow)
    private val mraidView: MraidView by bindView(R.id.mraid_container)
    /**
     * Written by onMeasure and read by onLayout. Both stay zero until the first measure pass.
     */
    private var scaledWidth: Int = 0
    private var scaledHeight: Int = 0
    /**
     * bind reads this once, so it must be set before bind to have any effect.
     */
    var lightBackground: Boolean = false
    private val impressionTracker = AdViewabilityTracker(this)
    /**
     * Collects views reported through onViewVisible. Each trackImpression registers all of them
     * with the ad session.
     */
    private val trackedViews = mutableListOf<View>()
    private var impressionLogged = false
    /**
     * Makes bind one-shot: once it is true, later calls are ignored, even with a different item.
     */
    private var bound = false
    private var adSession: AdSession? = null
    /**
     * Called each time the MRAID view reports a load, after the ad session setup has been
     * requested.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    init {
        inflate(context, R.layout.item_mraid_ad, this)
        // onMeasure and onLayout subtract this vertical padding before they size and center the
        // content.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
    }

    override fun bind(section: Section?, feedItem: FeedItem?) {
        // A null item leaves the view unbound, so a later call can still bind it.
        if (!bound && feedItem != null) {
            // Baseline
            contentItem = feedItem
            if (lightBackground) {
                setBackgroundColor(RxUtil.getColor(context, R.color.paper_white))
            }
            // When the item has no reason text, the label falls back to the sponsored title
            // string.
            promotedTextView.text = contentItem.getReason()?.getText() ?: resources.getString(R.string.sponsored_title)

            // Status
            contentItem.getSize()?.run {
                // The item's size in dp becomes the unscaled ad size in pixels that onMeasure
                // reads. If getSize is null, the layout params keep their inflated values.
                mraidView.layoutParams.width = DimensionUtils.dpToPixels(width.toFloat(), ViewUtil.getActivity(this@MraidAdItemView))
                mraidView.layoutParams.height = DimensionUtils.dpToPixels(height.toFloat(), ViewUtil.getActivity(this@MraidAdItemView))
            }

            // Actions
            mraidView.setUserAgentFormatter { userAgent: String -> userAgent }
            // Only phone and SMS are declared as native features.
            mraidView.setSupportedFeatures(listOf(MraidView.NativeSupportedFeatures.TEL, MraidView.NativeSupportedFeatures.SMS))
            // Each native callback logs the ad click before it acts.
            mraidView.setMraidNativeFeatureOpenBrowser { url: String ->
                trackAdClick(this@MraidAdItemView)
                FLAdManager.openAdLink(ViewUtil.getActivity(this@MraidAdItemView), section, contentItem.getFlintAd(), url)
            }
            mraidView.setMraidNativeFeatureCallTel { url: String ->
                trackAdClick(this@MraidAdItemView)
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                ViewUtil.getActivity(this@MraidAdItemView).startActivity(callIntent)
            }
            mraidView.setMraidNativeFeatureSendSms { url: String ->
                trackAdClick(this@MraidAdItemView)
                val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                ViewUtil.getActivity(this@MraidAdItemView).startActivity(smsIntent)
            }

            mraidView.setMraidNativeFeaturePlayVideo { url: String ->
                trackAdClick(this@MraidAdItemView)
                // Wrap the video URL in a feed item so it can be opened like any other item
                val feedItem = FeedItem()
                feedItem.setId(url)
                feedItem.setSourceURL(url)
                feedItem.setType("video")
                feedItem.setDateCreated(System.currentTimeMillis())
                ActivityUtils.launchItem(ViewUtil.getActivity(this@MraidAdItemView), feedItem, "layout")
            }
            // The handler is added to the activity when the ad expands and removed when it closes.
            // While it is registered, it closes the expanded view and returns true.
            val modalCloseHandler: FlipboardActivity.ModalCloseHandler = object : FlipboardActivity.ModalCloseHandler {
                override fun onModalClose(): Boolean {
                    mraidView.expandedView.close()
                    return true
                }
            }
            mraidView.setMraidViewLoaded {
                // A session is made only for preembedded ads, and only once the web view is ready.
                // Otherwise adSession stays null and every later session call is skipped.
                if (contentItem.getFlintAd()?.opensdk_preembedded == true) {
                    FlipboardManager.instance.whenWebViewReady {
                        adSession = AdSession.create(mraidView.webView)
                    }
                }
                onMraidViewLoaded?.invoke()
            }
            mraidView.setMraidViewExpanded {
                FLAdManager.logAdEvent(contentItem.getMetricValues()?.tap_to_expand, contentItem.getFlintAd(), true, false)
                ViewUtil.getActivity(this@MraidAdItemView).addModalCloseHandler(modalCloseHandler)
            }
            mraidView.setMraidViewClosed {
                FLAdManager.logAdEvent(contentItem.getMetricValues()?.collapse, contentItem.getFlintAd(), true, false)
                ViewUtil.getActivity(this@MraidAdItemView).removeModalCloseHandler(modalCloseHandler)
            }

            // Content
            val preEmbed = contentItem.getFlintAd()?.opensdk_preembedded ?: false
            val prefs = FlipboardManager.instance.sharedPrefs
            // A non-empty "mraid_override" preference replaces the script of every MRAID ad. When
            // the preference is empty and the item has no script, an empty string is loaded.
            val mraidOverride = prefs.getString("mraid_override", null)
            if (TextUtils.isEmpty(mraidOverride)) {
                mraidView.loadMraid(contentItem.getScript() ?: "", preEmbed)
            } else {
                mraidView.loadMraid(mraidOverride, preEmbed)
            }
            bound = true
        }
    }

    override fun onViewVisible(v: View) {
        trackedViews.add(v)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom
        val mraidViewWidth = mraidView.layoutParams.width
        val mraidViewHeight = mraidView.layoutParams.height
        measureChildView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
        val availableHeightAfterPromoted = availableHeight - getHeightWithMargins(promotedTextView)
        // Example for a landscape ad: available width 1000 and ad 320x50 give a scale of 3.125.
        // With 500 px left under the label, 50*3.125=156 fits, so this width scale is kept before
        // the cap.
        var scale = availableWidth.toFloat() / mraidViewWidth
        // Portrait ads, and landscape ads that would not fit vertically, are scaled to the available height
        if (mraidViewWidth <= mraidViewHeight || !(availableHeightAfterPromoted > mraidViewHeight * scale)) {
            scale = availableHeightAfterPromoted.toFloat() / mraidViewHeight
        }
        // Continuing the example, 3.125 is capped to 1.1, giving a scaled size of 352x55.
        scale = Math.min(scale, 1.1f) // Cap enlargement for tiny ads
        // This compares the scaled width with the full width, not the padded width. 352 < 1000, so
        // the label's left margin becomes 0.
        if (mraidViewWidth * scale < width) {
            // If the ad has spare width after scaling, align the promoted label from the same edge as the ad
            (promotedTextView.layoutParams as MarginLayoutParams).leftMargin = 0
        }

        // Scale the view itself so that the inner contents scale, but use translation to control layout metrics
        mraidView.scaleX = scale
        mraidView.scaleY = scale
        scaledWidth = (mraidViewWidth * scale).toInt()
        scaledHeight = (mraidViewHeight * scale).toInt()
        // Scaling pivots on the view's center by default. Shifting by half the size change puts
        // the scaled image's corner at the layout position, for example (352-320)/2 = 16.
        mraidView.translationX = (scaledWidth - mraidViewWidth) / 2f
        mraidView.translationY = (scaledHeight - mraidViewHeight) / 2f
        // The child is measured at its unscaled size, so the web content lays out at the ad's own
        // pixels and only its drawing is scaled.
        mraidView.measure(MeasureSpec.makeMeasureSpec(mraidViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mraidViewHeight, MeasureSpec.EXACTLY))
        // The item takes the full offered size, whatever the ad's size.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val height = b - t - paddingBottom
        val width = r - l - paddingRight
        val availableWidth = width - paddingLeft
        val availableHeight = height - paddingTop
        val offsetX = (availableWidth - scaledWidth) / 2

        // Centers the label and ad block vertically. With 500 px available, a 40 px label and a
        // scaled height of 55: paddingTop + (500-55-40)/2 = paddingTop + 202.
        val offsetY = paddingTop + (availableHeight - scaledHeight - getHeightWithMargins(promotedTextView)) / 2
        var top = offsetY
        // top advances by the value layoutChild returns for the label, so the ad is placed
        // directly below it.
        top += layoutChild(promotedTextView, top, offsetX, width, Gravity.START)
        layoutChild(mraidView, top, offsetX, width, Gravity.START)
    }

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        // The tracker is told about visibility, and the same flag is returned.
        impressionTracker.visible = visible
        return visible
    }

    override fun trackImpression() {
        // On every call with a session, all tracked views are registered again and the session is
        // started.
        adSession?.let { session ->
            trackedViews.forEach { v ->
                session.registerView(v)
            }
            session.start()
        }
        // The impression is logged at most once per view. The flag is set only when a flint ad
        // exists, so without one every trackImpression tries again.
        if (!impressionLogged) {
            contentItem.getFlintAd()?.let { ad ->
                FLAdManager.logImpression(ad.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION,
                        ad.impression_tracking_urls, false)
                FlipboardManager.instance.analytics.logEvent("see_ad", Bundle().apply {
                    putString("content_type", ad.ad_type)
                })
                adSession?.impression()
                impressionLogged = true
            }
        }
    }

    override fun trackViewTime(time: Long) {
        // View time is logged only when the item has a viewed metric.
        contentItem.adMetricValues?.viewed?.let { FLAdManager.logAdEvent(it, time, null, null, false) }
    }

    override fun onDetachedFromWindow() {
        // The session is finished and dropped only after an impression was logged.
        if (impressionLogged) {
            adSession?.finish()
            adSession = null
        }
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * This is a companion function, so it takes the view as an argument. It logs the item's
         * click value, click tracking URLs and flint ad.
         */
        private fun trackAdClick(mraidAdView: MraidAdItemView) {
            FLAdManager.logAdClick(mraidAdView.contentItem.getClickValue(), mraidAdView.contentItem.getClickTrackingUrls(), mraidAdView.contentItem.getFlintAd(), false)
        }
    }
}
