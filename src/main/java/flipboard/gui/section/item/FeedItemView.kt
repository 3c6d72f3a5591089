/*
 * Renders one page of a feed item as a full-screen layer: an optional background image scaled to
 * cover the area, plus overlay images and text placed from the item's overlay customizations.
 * setIndex and setLayoutBounds must be called before bind, because bind and setOverlays read
 * index, topOffset and screenHeight while creating and sizing views. Overlay image views are
 * collected in mediaViews so that setCarouselPageActive can toggle them. A tap on an overlay with
 * a click-out URL goes through the ad manager when the item carries a flint ad, and otherwise to
 * the URL handler or a plain VIEW intent.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.ads.AdVisibilityChecker
import flipboard.resources.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionBinder
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.RxUtil
import flipboard.util.ImageLoader
import flipboard.util.ViewUtil

class FeedItemView(context: Context) : FrameLayout(context), SectionBinder, AdItem {

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * Pixels above the item's visible area. They are added to the background image height and used
     * to push top-aligned overlays down.
     */
    private var topOffset: Int = 0
    // The index of this view in relation to other FeedItemViews that make up a multiPageItem
    private var index = -1

    // The height of the screen that is displaying this item.
    private var screenHeight = DimensionUtils.getScreenHeight()

    /**
     * Dp added to every overlay margin on each side, on top of the overlay's own inset.
     */
    private val insetBase = 12
    /**
     * Multiplies overlay font sizes before truncation to whole dp, so fontSize 20 becomes 18.
     */
    private val fontScale = 0.9

    /**
     * Overlay image views from the latest bind. The list is reset on every bind.
     */
    private var mediaViews: List<FLMediaView> = emptyList()

    init {
        this.background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * Only takes effect for views created by a later bind. Until it is called, screenHeight is the
     * device screen height and topOffset is 0.
     */
    fun setLayoutBounds(topOffset: Int, screenHeight: Int) {
        this.topOffset = topOffset
        this.screenHeight = screenHeight
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        // Only single-page image items get a background image, while pages of a multipage item
        // show only their overlays.
        if (item.isImage() && !item.isMultiPage()) {
            val itemImage = item.image
            val imageHeight = itemImage?.original_height
            val imageWidth = itemImage?.original_width
            // The height includes topOffset, so the image also has to cover the area above the
            // visible page.
            val height = topOffset + screenHeight
            val width = DimensionUtils.getScreenWidth()
            val imageView = FLMediaView(context)
            val imageLoader = ImageLoader.with(context).load(itemImage)
            // Without original dimensions the empty view is still added, but no image is loaded
            // into it.
            if (imageWidth != null && imageHeight != null) {
                // Scale at which the image covers the whole view
                val scale = if (imageWidth * 1.0f / imageHeight > width * 1.0f / height) {
                    // An image wider in aspect than the view is scaled by height. For example, a
                    // 2000x1000 image in a 1080x2000 area has ratio 2.0 > 0.54, so scale =
                    // 2000/1000 = 2.0 and the 4000-pixel width overflows the view.
                    height * 1.0f / imageHeight
                } else {
                    width * 1.0f / imageWidth
                }

                // The fallback fill color is the first dominant color blended with 30% translucent
                // black, or black when there are no dominant colors.
                val dominantColors = itemImage?.dominantColors ?: IntArray(0)
                val color = if (!dominantColors.isEmpty()) {
                    val translucentBackground = RxUtil.getColor(context, R.color.translucent_black_30)
                    DimensionUtils.blendColors(translucentBackground, dominantColors[0])
                } else {
                    Color.BLACK
                }

                // When AdVisibilityChecker reports the covering scale as out of bounds (with a
                // 25dp value), the whole image is fitted inside instead, and the fill color shows
                // in the uncovered area.
                if (!AdVisibilityChecker.isWithinBounds(imageWidth, imageHeight, width, height, scale, DimensionUtils.dpToPx(25f, ViewUtil.getActivity(this)))) {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageLoader.centerInside()

                    // The background is only replaced in this case. Otherwise it stays transparent
                    // from init.
                    background = ColorDrawable(color)
                }

                imageLoader.into(imageView)
            }
            addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        // Cleared so that setOverlays refills it with only this bind's overlay images.
        mediaViews = emptyList()
        setOverlays(item.getOverlayCustomizations() ?: emptyList())
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            // Only overlays targeting this page index are shown. With the default index of -1,
            // only overlays whose target is -1 match.
            if (overlay.targetMultipageIndex == index) {
                val image = overlay.image
                val text = overlay.text

                val view = if (image != null) {
                    val view = FLMediaView(context)

                    // A noCrop image keeps CENTER_INSIDE with no loader resize. Otherwise the view
                    // uses FIT_CENTER and the loader also applies centerInside.
                    val noCrop = image.noCrop()
                    if (noCrop) {
                        view.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        ImageLoader.with(context).load(image).into(view)
                    } else {
                        view.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageLoader.with(context).load(image).centerInside().into(view)
                    }

                    mediaViews += view
                    view
                } else if (text != null) {
                    val view = FLStaticTextView(context)
                    view.text = text

                    val fontWeight = overlay.fontWeight
                    val fontType = overlay.fontType
                    if (fontWeight != null && fontType != null) {
                        val fm = FlipboardManager.instance
                        // fontType only matters for medium (condensed), bold (serif) and unlisted
                        // weights (serif). Black and light ignore it. If either weight or type is
                        // null, the view keeps its default typeface.
                        val font = when (fontWeight) {
                            "medium" -> if (fontType == "condensed") {
                                fm.mediumCondensedTypeface()
                            } else {
                                fm.mediumTypeface()
                            }
                            "bold" -> if (fontType == "serif") {
                                fm.boldSerifTypeface()
                            } else {
                                fm.boldTypeface()
                            }
                            "black" -> fm.blackTypeface()
                            "light" -> fm.lightTypeface()
                            else -> if (fontType == "serif") {
                                fm.serifTypeface()
                            } else {
                                fm.defaultTypeface()
                            }
                        }
                        view.typeface = font
                    }
                    // Keeps the view's current extra spacing and takes the line multiplier from
                    // the overlay.
                    view.setLineSpacing(view.lineSpacingExtra, overlay.lineHeightMultiple.toFloat())
                    view.setTextColor(RxUtil.getColor(context, R.color.text_white))
                    // The overlay size is in dp, scaled by fontScale and truncated.
                    view.setTextSizeInt(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * fontScale).toInt())
                    view
                } else {
                    // An overlay with neither an image nor text adds no view.
                    null
                }

                if (view != null) {
                    // Inside apply, this is the URL string, and only overlays with a click-out URL
                    // get a listener.
                    overlay.clickOutURL?.apply {
                        view.setOnClickListener {
                            // The flint ad is read from feedItem at click time, not when the view
                            // is bound.
                            val flintAd = feedItem.getFlintAd()
                            if (flintAd != null) {
                                val activity = ViewUtil.getActivity(this@FeedItemView)
                                FLAdManager.openAdLink(activity, section, flintAd, this)
                                FLAdManager.logAdClick(feedItem.clickValue, feedItem.clickTrackingUrls, flintAd, false)
                            } else {
                                // When the in-app handler does not take the URL, a generic VIEW
                                // intent opens it.
                                if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(this), "advertisement", null)) {
                                    context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(this)))
                                }
                            }
                        }
                    }

                    val p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    val vAlignment = overlay.verticalAlignment
                    val hAlignment = overlay.horizontalAlignment
                    val top = if ("top" == vAlignment) Gravity.TOP else 0
                    val bottom = if ("bottom" == vAlignment) Gravity.BOTTOM else 0
                    val center = if ("center" == vAlignment) Gravity.CENTER_VERTICAL else 0
                    val centerHorizontal = if ("center" == hAlignment) Gravity.CENTER_HORIZONTAL else 0
                    val left = if ("left" == hAlignment) Gravity.LEFT else 0
                    val right = if ("right" == hAlignment) Gravity.RIGHT else 0
                    // The gravity bits are ORed together. An alignment string that matches none of
                    // the checks adds no bit for its axis.
                    p.gravity = top or bottom or center or centerHorizontal or left or right
                    var leftInset = overlay.leftInset
                    var rightInset = overlay.rightInset
                    // Centered images drop both side insets. Centered text uses the larger inset
                    // on both sides so it stays centered, for example left 10 and right 30 become
                    // 30 and 30.
                    if (centerHorizontal == Gravity.CENTER_HORIZONTAL) {
                        if (image != null) {
                            leftInset = 0f
                            rightInset = 0f
                        } else {
                            // For text only, take the larger value between leftInset and rightInset
                            val largerInset = if (rightInset > leftInset) rightInset else leftInset
                            leftInset = largerInset
                            rightInset = largerInset
                        }
                    }
                    // The fraction of the screen that the visible page occupies. With screenHeight
                    // 2000 and topOffset 200 on a 2000-pixel screen it is 0.9, so a 100dp top
                    // inset becomes 90dp + 12dp.
                    val scaleY = (screenHeight - topOffset) * 1f / DimensionUtils.getScreenHeight()
                    p.leftMargin = DimensionUtils.dpToPx(leftInset + insetBase)
                    p.rightMargin = DimensionUtils.dpToPx(rightInset + insetBase)
                    val topMargin = DimensionUtils.dpToPx(overlay.topInset * scaleY + insetBase, screenHeight - topOffset)
                    // A top-aligned overlay whose margin is smaller than topOffset is shifted
                    // below the offset.
                    p.topMargin = if ("top" == vAlignment && topMargin < topOffset) {
                        topOffset + topMargin
                    } else {
                        topMargin
                    }
                    p.bottomMargin = DimensionUtils.dpToPx(overlay.bottomInset * scaleY + insetBase, screenHeight - topOffset)
                    // An explicit max width and height, both positive, take precedence. Otherwise
                    // images use their own dimensions scaled by getImageScale, and text stays
                    // wrap_content.
                    if (overlay.imageMaxWidth > 0f && overlay.imageMaxHeight > 0f) {
                        p.width = DimensionUtils.dpToPx(overlay.imageMaxWidth)
                        p.height = DimensionUtils.dpToPx(overlay.imageMaxHeight, screenHeight)
                    } else if (image != null) {
                        val scale = DimensionUtils.getImageScale(image.original_width, image.original_height)
                        p.width = DimensionUtils.scaleToPx(image.original_width * scale)
                        p.height = DimensionUtils.scaleToPx(image.original_height * scale, screenHeight)
                    }
                    addView(view, p)
                }
            }
        }
    }

    /**
     * Read by setOverlays, so it must be set before bind.
     */
    fun setIndex(index: Int) {
        this.index = index
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): FeedItemView {
        return this
    }

    override fun setItemClickListener(id: Int, listener: View.OnClickListener) {}

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }

    override fun isFullBleedSupported(): Boolean {
        return false
    }

    /**
     * Forwards activation to the overlay image views created by the last bind.
     */
    override fun setCarouselPageActive(active: Boolean) {
        for (view in mediaViews) {
            view.setActive(active)
        }
    }
}
