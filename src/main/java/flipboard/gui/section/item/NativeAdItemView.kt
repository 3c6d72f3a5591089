/*
 * Puts a child AdItem's view into the native_ad_child container and passes binding and item clicks
 * on to it, while logging the ad's impression and view time. The page's activation arrives through
 * setCarouselPageActive or onVisibilityChanged, and both only set the visible flag of an
 * AdViewabilityTracker, which is given this view as its ImpressionListener for trackImpression and
 * trackViewTime. setChildView must run before showItem and setItemClickListener, since both do
 * nothing while childView is null.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.view.ActivatableView
import flipboard.util.AdViewabilityTracker

/**
 * A sponsored magazine item: a "sponsored" line over the view of the promoted item. The ad's
 * impression and view time are logged as its page comes and goes.
 */
class NativeAdItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs), ActivatableView, AdViewabilityTracker.ImpressionListener {
    private var childView: AdItem? = null
    private val viewabilityTracker = AdViewabilityTracker(this)
    /**
     * Limits the impression to one log for the life of this view, even when its page is shown
     * again.
     */
    private var impressionLogged = false

    fun setChildView(childView: AdItem) {
        this.childView = childView
        val container = findViewById<ViewGroup>(R.id.native_ad_child)
        container.removeAllViews()
        container.addView(childView.getView(), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun showItem(item: FeedItem) {
        titleView?.setTextOrHide(item.reason?.text ?: resources.getString(R.string.sponsored_title))
        // The child shows the item the ad refers to, not the ad item itself.
        childView?.bind(section, item.refersTo)
    }

    override fun setItemClickListener(index: Int, listener: OnClickListener?) {
        childView?.setItemClickListener(index, listener)
    }

    override fun setCarouselPageActive(active: Boolean) {
        onVisibilityChanged(active)
    }

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        viewabilityTracker.visible = visible
        return visible
    }

    override fun trackImpression() {
        // Both callbacks check isBound first, because they read feedItem.
        if (impressionLogged || !isBound) return
        val flintAd = feedItem.getFlintAd() ?: return
        FLAdManager.logImpression(flintAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, flintAd.impression_tracking_urls, false)
        FlipboardManager.instance.analytics.logEvent("see_ad", Bundle().apply { putString("content_type", flintAd.ad_type) })
        impressionLogged = true
    }

    override fun trackViewTime(viewTimeMs: Long) {
        if (!isBound) return
        feedItem.adMetricValues?.viewed?.let { FLAdManager.logAdEvent(it, viewTimeMs, null, null, false) }
    }
}
