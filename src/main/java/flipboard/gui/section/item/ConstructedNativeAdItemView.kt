/*
 * Renders a sponsored feed item as a hand-measured card with a Facebook media view, a Google media
 * view or a plain image, chosen by which native ad object the item carries. setItem must run
 * before attach, measure or the viewability callbacks, since they read adItem and contentItem.
 * setItem fills the text views from the item the ad refers to, hides every media slot, then shows
 * at most one and records its aspect ratio. onMeasure and onLayout then work through the chosen
 * slot via imageOrVideoView. Attach and detach pair the Facebook interaction registration, and the
 * viewability tracker's callbacks are forwarded to the public hook lambdas.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import flipboard.res.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MeasuringLayout
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemTitles
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.view.ActivatableView
import flipboard.util.AdViewabilityTracker
import flipboard.util.ImageManager
import kotlin.math.roundToInt

/**
 * Passes itself to its own AdViewabilityTracker as the impression listener, so trackImpression and
 * trackViewTime below are driven by the visibility state pushed into that tracker.
 */
open class ConstructedNativeAdItemView(context: Context) : MeasuringLayout(context), ActivatableView, AdViewabilityTracker.ImpressionListener {
    internal val titleView by bindView<TextView>(R.id.constructed_native_ad_title)
    private val sponsoredTextView by bindView<TextView>(R.id.constructed_native_ad_promoted_text)
    internal val callToActionButton by bindView<TextView>(R.id.constructed_native_ad_call_to_action)
    internal val imageView by bindView<FLMediaView>(R.id.constructed_native_ad_image)
    internal val excerptTextView by bindView<TextView>(R.id.constructed_native_ad_excerpt)
    private val actionContainerView by bindView<ViewGroup>(R.id.constructed_native_ad_action_container)
    internal val publisherView by bindView<TextView>(R.id.constructed_native_ad_publisher)
    private val advertiserView by bindView<FLTextView>(R.id.constructed_native_ad_advertiser)
    private val facebookMediaView by bindView<MediaView>(R.id.constructed_native_ad_facebook_mediaview)
    internal val dfpMediaView by bindView<com.google.android.gms.ads.formats.MediaView>(R.id.constructed_native_ad_dfp_mediaview)
    private val adChoicesViewContainer by bindView<ViewGroup>(R.id.constructed_native_ad_choices_container)
    internal val publisherLogoView by bindView<FLMediaView>(R.id.constructed_native_ad_publisher_logo)
    /**
     * Holds the item that adItem refers to. Titles, excerpts, images and ad metrics come from
     * here, while the Facebook and Google ad objects are read from adItem.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Guards the Facebook register and unregister calls so that each runs once per attach cycle,
     * even if the window callbacks repeat.
     */
    private var attachedToWindow = false
    private val viewabilityTracker = AdViewabilityTracker(this)

    /**
     * Default no-op hooks. The first gets every visibility change, the second fires on impression,
     * and the third fires after view time is reported.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = {}
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}

    lateinit var adItem: FeedItem

    /**
     * Returns the first visible media slot, checking Facebook then Google. Otherwise it falls back
     * to imageView even when that is GONE, so measure and layout always have one view to place.
     */
    private val imageOrVideoView: View
        get() = when {
            facebookMediaView.visibility == View.VISIBLE -> facebookMediaView
            dfpMediaView.visibility == View.VISIBLE -> dfpMediaView
            else -> imageView
        }

    /**
     * Width divided by height of the media. It stays at 1.91 until setItem finds a source, so a
     * 382 px wide card gets a 200 px media height.
     */
    private var aspectRatio = 1.91f

    init {
        // Inflates into this layout, so the bindView lookups above resolve against these children.
        inflate(context, R.layout.constructed_native_ad_item, this)
    }

    fun setItem(item: FeedItem) {
        adItem = item
        (adItem.refersTo ?: return).let {
            contentItem = it
        }

        val facebookNativeAd = adItem.facebookNativeAd
        val hasFacebookAd = facebookNativeAd != null
        val hasDfpAd = adItem.dfpUnifiedNativeAd != null

        titleView.setTextOrHide(contentItem.strippedTitle)
        sponsoredTextView.setText(R.string.sponsored_title)
        excerptTextView.setTextOrHide(contentItem.getStrippedExcerptText() ?: contentItem.subtitle)
        callToActionButton.setTextOrHide(contentItem.callToActionText)

        // Resets every media slot and the ad choices container, so a later setItem call cannot
        // leave the previous item's media or icon showing.
        imageView.clear()
        imageView.visibility = View.GONE
        facebookMediaView.visibility = View.GONE
        dfpMediaView.visibility = View.GONE
        publisherLogoView.visibility = View.GONE

        adChoicesViewContainer.removeAllViews()

        val availableImage = contentItem.availableImage

        when {
            // The Facebook media view is used only when an image is also present. Without an
            // image, a Facebook item falls through to the Google check or to the plain image
            // branch.
            hasFacebookAd && availableImage != null -> {
                val adChoicesView = AdChoicesView(context, facebookNativeAd)
                adChoicesViewContainer.addView(adChoicesView)
                adChoicesViewContainer.visibility = View.VISIBLE
                facebookMediaView.visibility = View.VISIBLE
                facebookMediaView.setNativeAd(adItem.facebookNativeAd)
                aspectRatio = availableImage.aspectRatio()
            }
            hasDfpAd -> {
                adItem.dfpUnifiedNativeAd?.let {
                    val videoController = it.getVideoController()
                    when {
                        // Video takes priority over the static image. When there is neither, no
                        // media slot is made visible and aspectRatio keeps its earlier value.
                        videoController.hasVideoContent() -> {
                            dfpMediaView.visibility = View.VISIBLE
                            aspectRatio = videoController.getAspectRatio()
                        }
                        availableImage != null -> {
                            imageView.setDrawable(availableImage.drawable)
                            imageView.visibility = View.VISIBLE
                            aspectRatio = availableImage.aspectRatio()
                        }
                    }

                    // Showing the Google ad's icon makes publisherLogoView visible, and that
                    // visibility later decides which view gets the attribution text.
                    it.getIcon()?.let { icon ->
                        ImageManager.with(context)
                                .request()
                                .load(icon.getUri().toString())
                                .into(publisherLogoView)
                        publisherLogoView.visibility = View.VISIBLE
                    }
                }
            }
            else -> availableImage?.let {
                // Plain branch for items with no SDK ad object, loading the image through
                // ImageManager with a grey placeholder.
                imageView.visibility = View.VISIBLE
                ImageManager.with(context)
                        .placeholder(R.drawable.light_gray_box)
                        .load(it)
                        .into(imageView)
                aspectRatio = availableImage.aspectRatio()
            }
        }

        val title =
                if (!hasFacebookAd && !hasDfpAd) {
                    FeedItemTitles.getAttribution(context, null, contentItem, context.getColorCompat(R.color.text_lightgray), true, false, true)
                } else {
                    contentItem.authorDisplayName
                }

        val hasPublisherLogo = publisherLogoView.visibility == View.VISIBLE
        // With a logo, the text goes in advertiserView next to it; otherwise publisherView carries
        // it. The unused view is hidden, and only publisherView is measured and laid out here.
        if (hasPublisherLogo) {
            advertiserView.setTextOrHide(title)
            publisherView.visibility = View.GONE
        } else {
            publisherView.setTextOrHide(title)
            advertiserView.visibility = View.GONE
        }
    }

    /**
     * Measures the fixed-height parts first: title, action container, then publisher. The media
     * then gets only the height left over, and the excerpt comes last so it can be dropped.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        var currentHeight = 0

        measureChildView(adChoicesViewContainer, widthMeasureSpec, heightMeasureSpec)

        // Passes currentHeight as the height already used, so each child sees less room as the
        // stack grows.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
        currentHeight += measuredHeight(titleView)

        measureChildWithMargins(actionContainerView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
        currentHeight += measuredHeight(actionContainerView)

        measureChildView(publisherView, widthMeasureSpec, heightMeasureSpec)
        currentHeight += measuredHeight(publisherView)

        val remainingSpace = contentHeight - currentHeight
        // The height is capped by what remains. With contentWidth 1000 and aspectRatio 2.0 the
        // wanted height is 500, but if only 300 px remain the media is measured AT_MOST 300.
        val imageHeight = Math.min(remainingSpace, (contentWidth / aspectRatio).roundToInt())
        imageOrVideoView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST)
        )
        currentHeight += measuredHeight(imageOrVideoView)

        measureChildView(excerptTextView, widthMeasureSpec, heightMeasureSpec)

        // The excerpt is dropped when a bounded height leaves no room for it
        val excerptHeight = measuredHeight(excerptTextView)
        when (View.MeasureSpec.getMode(heightMeasureSpec)) {
            // The excerpt is only checked against the bound when the parent gives a height limit.
            // Under UNSPECIFIED its height is always added.
            MeasureSpec.AT_MOST, MeasureSpec.EXACTLY ->
                if (excerptHeight > contentHeight - currentHeight) {
                    excerptTextView.visibility = View.GONE
                } else {
                    currentHeight += excerptHeight
                }
            else -> currentHeight += excerptHeight
        }

        // resolveSize clamps the stacked height to an EXACTLY or AT_MOST parent size.
        setMeasuredDimension(width, View.resolveSize(currentHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    /**
     * The layout order differs from the measure order. The media goes at the top, then title,
     * publisher and excerpt stack below it, with each layoutView return value advancing
     * currentTop.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        var currentTop = contentTop

        // The ad choices view overlaps the media in the top end corner
        layoutView(adChoicesViewContainer, contentTop, contentLeft, contentRight, Gravity.END)
        currentTop += layoutView(imageOrVideoView, currentTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        currentTop += layoutView(titleView, currentTop, contentLeft, contentRight, Gravity.START)
        currentTop += layoutView(publisherView, currentTop, contentLeft, contentRight, Gravity.START)
        currentTop += layoutView(excerptTextView, currentTop, contentLeft, contentRight, Gravity.START)

        // The action container is pinned to the bottom edge rather than stacked, so any spare
        // height sits between the excerpt and the buttons.
        layoutViewFromBottom(actionContainerView, contentBottom, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!attachedToWindow) {
            // Reads adItem, so setItem must already have run when the view is attached.
            adItem.facebookNativeAd?.registerViewForInteraction(this)
            attachedToWindow = true
        }
    }

    override fun onDetachedFromWindow() {
        if (attachedToWindow) {
            // Unregisters before the super call, while the view is still attached.
            adItem.facebookNativeAd?.unregisterView()
            attachedToWindow = false
        }
        super.onDetachedFromWindow()
    }

    final override fun onVisibilityChanged(visible: Boolean): Boolean {
        // Forwards the flag to the tracker, which drives trackImpression and trackViewTime, and
        // returns the same flag to the caller.
        viewabilityTracker.visible = visible
        onPageOffsetChanged(visible)
        return visible
    }

    final override fun trackImpression() {
        onSessionBegun()
    }

    final override fun trackViewTime(viewTimeMs: Long) {
        // The view time is logged only when the content item has a viewed metric, but
        // onSessionEnded fires either way.
        contentItem.adMetricValues?.viewed?.let {
            FLAdManager.logAdEvent(it, viewTimeMs, null, null, false)
        }
        onSessionEnded()
    }
}
