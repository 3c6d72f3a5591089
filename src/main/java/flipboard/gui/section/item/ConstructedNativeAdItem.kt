/*
 * Renders a native ad FeedItem through a ConstructedNativeAdItemView. When fullBleed is set, that
 * view is wrapped in a UnifiedNativeAdView, which stays invisible until the content view reports
 * that its session has begun. bind stores the item and hands the visible asset views to the native
 * ad view. It also installs click handling and builds a NativeAdSession verification tracker from
 * the ad's vendor scripts. Views reported through onViewVisible are queued and registered when the
 * page turns visible. bind must run before getItem or initVerification, because adItem is
 * lateinit.
 */
package flipboard.gui.section.item

import flipboard.res.R
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import flipboard.ads.AdViewListener
import flipboard.ads.NativeAdSession
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.ViewUtil

/**
 * A native ad other than a magazine ad, its assets shown in a ConstructedNativeAdItemView.
 * We use UnifiedNativeAdView here.
 */
class ConstructedNativeAdItem(private val context: Context, fullBleed: Boolean) :
        AdViewListener, AdItem {

    private val itemSpace = context.resources.getDimensionPixelSize(R.dimen.item_space)
    private val itemSpaceOverflow = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)

    internal lateinit var adItem: FeedItem
    /**
     * Last visibility passed to onPageOffsetChanged, kept so the tracker starts only on a
     * hidden-to-visible change and finishes only on a visible-to-hidden one.
     */
    internal var pageVisible = false
    /**
     * Filled by onViewVisible; every entry is registered with the tracker each time the page
     * becomes visible.
     */
    internal val pendingViews = mutableListOf<View>()

    internal val adContentView = ConstructedNativeAdItemView(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!fullBleed) {
            // With fullBleed, this padding is applied to the wrapping native ad view instead, so
            // it is never doubled.
            setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
        }
    }

    /**
     * unifiedNativeAdView is only created when fullBleed is set.
     */
    internal val unifiedNativeAdView: UnifiedNativeAdView? = if (fullBleed) UnifiedNativeAdView(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(adContentView)
        setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
        // Shown only once onSessionBegun fires.
        visibility = View.INVISIBLE
    } else {
        null
    }

    internal var verificationTracker: NativeAdSession? = null

    // if unifiedNativeAdView is not used, we will only show adContentView.
    private val rootView: ViewGroup = unifiedNativeAdView ?: adContentView

    override fun getView() = rootView

    override fun bind(section: Section?, item: FeedItem?) {
        if (item != null) {
            adItem = item
            // An item without refersTo is still stored, so getItem works, but no views, listeners
            // or verification are set up.
            val contentItem = item.refersTo ?: return

            adContentView.setItem(adItem)

            unifiedNativeAdView?.let { nativeAdView ->
                if (adContentView.adItem.dfpUnifiedNativeAd != null) {
                    // Asset views are attached before setNativeAd at the end of this block.
                    nativeAdView.headlineView = adContentView.titleView
                    nativeAdView.callToActionView = adContentView.callToActionButton
                    nativeAdView.bodyView = adContentView.excerptTextView

                    // Only one of these will be used.
                    if (adContentView.dfpMediaView.visibility == View.VISIBLE) {
                        nativeAdView.mediaView = adContentView.dfpMediaView
                    } else {
                        if (adContentView.imageView.visibility == View.VISIBLE) {
                            nativeAdView.imageView = adContentView.imageView
                        }
                    }
                    nativeAdView.advertiserView = if (adContentView.publisherView.visibility == View.VISIBLE) {
                        adContentView.publisherView
                    } else {
                        // A hidden publisher view leaves the previously assigned advertiserView in
                        // place.
                        nativeAdView.advertiserView
                    }
                    if (adContentView.publisherLogoView.visibility == View.VISIBLE) {
                        nativeAdView.iconView = adContentView.publisherLogoView
                    }
                    nativeAdView.setNativeAd(adContentView.adItem.dfpUnifiedNativeAd)
                }
            }

            adContentView.setOnClickListener { _ ->
                FLAdManager.openAdLink(ViewUtil.getActivity(adContentView), section, contentItem.getFlintAd(), contentItem.sourceURL)
                FLAdManager.logAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.getFlintAd(), false)
            }

            adContentView.onPageOffsetChanged = { pageVisible ->
                verificationTracker?.apply {
                    // On a rising edge, queued views are registered before start and notifyLoaded.
                    if (!this@ConstructedNativeAdItem.pageVisible && pageVisible) {
                        pendingViews.forEach { view ->
                            registerView(view)
                        }
                        start()
                        notifyLoaded()
                    } else if (this@ConstructedNativeAdItem.pageVisible && !pageVisible) {
                        finish()
                        // A finished session is replaced at once, so the next visible edge has a
                        // fresh tracker to start.
                        initVerification()
                    }
                }
                this@ConstructedNativeAdItem.pageVisible = pageVisible
            }

            adContentView.onSessionBegun = {
                unifiedNativeAdView?.visibility = View.VISIBLE
            }

            // Set up verification for all ads except Facebook and native AdX ones.
            if (adItem.getFlintAd()?.sub_type != "facebook" && adItem.getFlintAd()?.sub_type != "native_adx") {
                // For the two excluded sub types, verificationTracker stays as it was, so the page
                // callback does nothing with it.
                initVerification()
            }
        }
    }

    override fun getItem() = adItem

    override fun setItemClickListener(position: Int, listener: View.OnClickListener?) {}

    override fun isDismissable(position: Int) = false

    override fun isFullBleed() = false

    override fun onViewVisible(view: View) {
        pendingViews += view
    }

    internal fun initVerification() {
        // Without a flint ad or vendor scripts, any earlier tracker is kept, or null on the first
        // bind.
        adItem.getFlintAd()?.apply {
            vendor_verification_scripts?.let { scripts ->
                verificationTracker = NativeAdSession.create(adContentView, context, scripts)
            }
        }
    }
}
