/*
 * Hosts a Google Publisher ad view and a small sponsored label inside a measuring layout, built
 * once on the first bind with a non-null item. bind sets the ad unit and sizes from the FeedItem,
 * starts the ad load, and adds the label unless the item is full bleed. onMeasure sizes the ad
 * either to the available space (full bleed) or to its ad size converted from dp, and onLayout
 * centres the label-and-ad stack vertically. Viewability runs through AdViewabilityTracker:
 * trackImpression logs the first impression once and then counts adHistory emissions of this
 * item's ad, and trackViewTime reports that count with the view time.
 */
package flipboard.gui.section.item

import flipboard.res.R
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import flipboard.gui.FLTextView
import flipboard.gui.MeasuringLayout
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.RxUtil
import flipboard.toolbox.view.ActivatableView
import flipboard.util.AdViewabilityTracker
import rx.Subscription
import java.util.concurrent.atomic.AtomicInteger

class DfpAdItemView(context: Context) : MeasuringLayout(context), AdItem, ActivatableView, AdViewabilityTracker.ImpressionListener {
    private lateinit var feedItem: FeedItem
    private lateinit var publisherAdView: PublisherAdView
    private lateinit var promotedTextView: FLTextView
    /**
     * Guards bind so a second call cannot add duplicate children or start another ad load.
     */
    private var initialized: Boolean = false
    private val visibilityTracker = AdViewabilityTracker(this)
    /**
     * Reset on every trackImpression, so it counts only emissions seen during the current visible
     * stretch.
     */
    private var impressionCount = AtomicInteger(0)
    private var impressionTracked = false
    var fullBleed: Boolean = false
    private var impressionSubscription: Subscription? = null
    var fromBriefing = false
    /**
     * Must be assigned before bind, which reads it; otherwise the lateinit access throws.
     */
    lateinit var adListener: AdListener

    override fun bind(section: Section?, item: FeedItem?) {
        if (initialized || item == null) {
            return
        }
        feedItem = item
        fullBleed = item.isMraidAdxFullBleed()
        publisherAdView = PublisherAdView(context)
        publisherAdView.adUnitId = feedItem.dfp_unit_id
        val adSizes = feedItem.dfp_ad_sizes
        if (adSizes != null) {
            publisherAdView.setAdSizes(*adSizes.map { AdSize(it.width, it.height) }.toTypedArray())
        }
        val margin = resources.getDimensionPixelSize(R.dimen.spacing_10)
        publisherAdView.adListener = adListener
        // Read after setAdSizes so the layout height follows the ad's dp height converted to
        // pixels.
        val size = publisherAdView.adSize
        val mlp = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimensionUtils.dpToPx(size.height.toFloat(), context))
        // Only vertical margins are added; the left and right margins keep the zero defaults of
        // the new params.
        mlp.setMargins(mlp.leftMargin, margin, mlp.rightMargin, margin)
        publisherAdView.layoutParams = mlp
        addView(publisherAdView)
        val adRequest = PublisherAdRequest.Builder().build()
        publisherAdView.loadAd(adRequest)
        promotedTextView = FLTextView(context).apply {
            isAllCaps = true
            setTextColor(RxUtil.getColor(context, R.color.text_lightgray))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.section_item_text_small))
            typeface = FlipboardManager.instance.getTypeface()
            // Falls back to the sponsored string when the item has no reason text.
            text = feedItem.reason?.text
                    ?: resources.getString(R.string.sponsored_title)
        }
        val layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = margin
        }
        promotedTextView.layoutParams = layoutParams
        promotedTextView.visibility = if (fullBleed) View.GONE else View.VISIBLE
        addView(promotedTextView)
        initialized = true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val pr = r - l - paddingRight
        val pb = b - t - paddingBottom
        // Starts the stack so it is centred vertically, e.g. child heights summing to 300 in a
        // 600-pixel box with no padding give y = 150.
        var y = (pb - paddingTop - getChildHeight(publisherAdView) - getChildHeight(promotedTextView)) / 2
        val w = pr - paddingLeft
        // Horizontal offset that centres the ad width in the content width, e.g. 1080 px of
        // content and a 900 px ad give 90; the label gets the same offset.
        val halfDiff = (w - DimensionUtils.dpToPx(publisherAdView.adSize.width.toFloat(), context)) / 2
        y += paddingTop
        // y advances by what layoutChild returns, so the ad is placed below the label.
        y += layoutChild(promotedTextView, y, halfDiff, pr, Gravity.START)
        layoutChild(publisherAdView, y, halfDiff, pr, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = if (fullBleed) {
            MeasureSpec.getSize(widthMeasureSpec)
        } else {
            DimensionUtils.dpToPx(publisherAdView.adSize.width.toFloat(), context)
        }
        var height = if (fullBleed) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            DimensionUtils.dpToPx(publisherAdView.adSize.height.toFloat(), context)
        }
        if (fullBleed) {
            // A full-bleed ad asks for a size equal to the measured space, converted back to dp.
            publisherAdView.setAdSizes(AdSize(DimensionUtils.pxToDp(width, context), DimensionUtils.pxToDp(height, context)))
        }
        measureView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
        publisherAdView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        // With an unspecified height, the height is padding plus both children; otherwise it is
        // the given size, and the width is always the given size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = paddingTop + getChildHeight(promotedTextView) + getChildHeight(publisherAdView) + paddingBottom
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec)
        }
        width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun getItem() = feedItem

    override fun getView() = this

    override fun setItemClickListener(position: Int, listener: OnClickListener?) {

    }

    override fun isDismissable(position: Int) = false

    override fun isFullBleed() = fullBleed

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        visibilityTracker.visible = visible
        // The visibility value is passed straight back to the caller.
        return visible
    }

    override fun trackImpression() {
        // The impression and the see_ad analytics event are logged only once per view.
        if (!impressionTracked) {
            val flintAd = feedItem.getFlintAd()
            if (flintAd != null) {
                FLAdManager.logImpression(flintAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, flintAd.impression_tracking_urls, fromBriefing)

                FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("see_ad", Bundle().apply {
                    putString("content_type", flintAd.ad_type)
                })
            }
            impressionTracked = true
        }
        // Any older subscription is dropped so emissions are not counted twice; matching uses
        // reference identity with this item's flint ad.
        impressionCount.set(0)
        impressionSubscription?.unsubscribe()
        impressionSubscription = FLAdManager.adHistory.asObservable().doOnNext {
            if (it === feedItem.getFlintAd()) {
                impressionCount.incrementAndGet()
            }
        }.subscribe()
    }

    override fun trackViewTime(viewTimeMs: Long) {
        feedItem.adMetricValues?.viewed?.let { viewed ->
            val viewCount = impressionCount.get()
            // A count of zero is sent as null rather than 0.
            FLAdManager.logAdEvent(viewed, viewTimeMs, null, if (viewCount != 0) viewCount else null, fromBriefing)
        }
        // Out of view the count is no longer read, so the view is let go until it shows again.
        impressionSubscription?.unsubscribe()
    }
}
