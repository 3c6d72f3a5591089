/*
 * Shows one feed post as a card in a tablet section, with title, excerpt, source attribution, flip
 * and overflow buttons and an optional image. bind copies text, images, visibility and click
 * handlers from a FeedItem and its Section into the inflated child views. onMeasure picks one of
 * six arrangements from the content size, the title length, the image's original size and the
 * mustFullBleed and oneUp flags, stores it in layoutMode and measures every child for it. onLayout
 * then reads layoutMode to place the children, so bind must run before the first measure, and
 * onLayout relies on the preceding measure pass.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MeasuringLayout
import flipboard.gui.ViewMargins
import flipboard.gui.bindColor
import flipboard.gui.bindDimensionPixelSize
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedItemTitles
import flipboard.gui.section.ItemActionMenus
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.util.LayoutDirections
import flipboard.util.ViewUtil
import kotlin.math.max

/**
 * Post item for tablet sections. Picks one of several layouts depending on the available space,
 * the title length and the image of the item.
 */
class PostItemTablet(context: Context) : MeasuringLayout(context), AdItem {
    private val excerptTextView by bindView<FLStaticTextView>(R.id.item_post_tablet_excerpt)
    private val imageView by bindView<FLMediaViewGroup>(R.id.item_post_tablet_image)
    private val imageAttributionTextView by bindView<TextView>(R.id.item_post_tablet_image_attribution)
    private val titleTextView by bindView<TextView>(R.id.item_post_tablet_title)
    private val buttonsContainerView by bindView<ViewGroup>(R.id.item_post_tablet_buttons_container)
    private val flipButton by bindView<FLChameleonImageView>(R.id.item_post_tablet_flip_button)
    private val overflowButton by bindView<FLChameleonImageView>(R.id.item_post_tablet_overflow_button)
    private val attributionView by bindView<AttributionTablet>(R.id.item_post_tablet_attribution)
    /**
     * Spacing used between neighbouring children in every layout branch, applied either as child
     * margins or as a horizontal gap subtracted from the content width.
     */
    private val gap by bindDimensionPixelSize(R.dimen.item_space_mini)
    /**
     * Title color for layouts where the title sits on the plain card background;
     * colorTitleInverted is used only in FULL_BLEED, where the title is drawn over the darkened
     * image.
     */
    private val colorTitle by bindColor(R.color.black)
    private val colorTitleInverted by bindColor(R.color.white)

    /**
     * Image clicks are forwarded to this view's own performClick, so tapping the image acts like
     * tapping the card as a whole.
     */
    private val clickListener = View.OnClickListener { performClick() }

    private val longClickListener = View.OnLongClickListener { performLongClick() }

    /**
     * Set only by bind; getItem and onMeasure read it, so the card must be bound before it is
     * measured.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Written by onMeasure and read by onLayout, so the positions used are always those of the
     * last measure pass.
     */
    private var layoutMode: Layout = Layout.NO_IMAGE
    /**
     * Read only in onMeasure, where it overrides the aspect-ratio choice with one of the two
     * full-bleed layouts; isFullBleed reports it to callers.
     */
    var mustFullBleed = false
    /**
     * Only matters together with mustFullBleed, where it selects FULL_BLEED_ONE_UP over
     * FULL_BLEED.
     */
    private var oneUp = false

    init {

        // Inflating with this as the root attaches the children directly to this layout, which is
        // what the bindView lookups and the measure and layout code work on.
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)
        val itemSpacing = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing)
        // The same item_space padding is set on all sides; with clipping off, children placed at
        // 0,0 (the full-bleed image) can draw into that padding.
        clipToPadding = false
    }

    /**
     * Only stores the flag; it takes effect at the next measure pass.
     */
    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }

    /**
     * A null section or item returns early without touching any view, leaving feedItem as it was.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        feedItem = item

        val itemLanguage = item.language
        // The direction chosen from the item's language is applied to the card and to the two text
        // views, so gravity START and END in onLayout follow the item's text direction.
        val layoutDirection = LayoutDirections.getLayoutDirection(itemLanguage)
        this.layoutDirection = layoutDirection
        titleTextView.layoutDirection = layoutDirection
        excerptTextView.layoutDirection = layoutDirection

        val title = item.strippedTitle
        RxUtil.setTextOrGone(titleTextView, title)

        // get excerpt text to display.  if there isn't one, just use the first primary item's text.
        val excerptText: CharSequence? = item.getStrippedExcerptText() ?: item.primaryItem.plainText
        // Blank text counts as no excerpt: the excerpt view is hidden and takes no space in the
        // measure pass.
        if (excerptText != null && !excerptText.isBlank()) {
            // if it's a non-empty string, get the item's subtitle and see if we can add it
            val subtitle: String? = FeedItemTitles.getSubtitle(section, item)
            // With subtitle "3 min read" and excerpt "Markets rose" the view shows "3 min read •
            // Markets rose"; a blank subtitle leaves the excerpt alone.
            val displayText: CharSequence = if (subtitle == null || subtitle.isBlank()) {
                // no subtitle available, though; use the excerpt
                excerptText
            } else {
                // subtitle is available, so concatenate the excerpt to it
                subtitle + " \u2022 " + excerptText
            }
            excerptTextView.setText(displayText, itemLanguage)
            excerptTextView.visibility = View.VISIBLE
        } else {
            excerptTextView.visibility = View.GONE
        }

        val image = item.availableImage
        if (image != null) {
            // Up to four croppable images are bound; if the item has none, the single available
            // image is used so the media group is never handed an empty list.
            val imageList: List<Image> = item.getCroppableImages(4).let { imageList ->
                if (imageList.isEmpty()) listOf(image) else imageList
            }
            FLMediaViewGroup.bindImages(imageView, imageList, clickListener, longClickListener)

            imageView.visibility = View.VISIBLE
            // The image credit is upper-cased and its view is hidden when the item has no credit.
            val imageAttribution = item.getImageAttribution()?.uppercase()
            RxUtil.setTextOrGone(imageAttributionTextView, imageAttribution)
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)

        // The flip button is shown only when the item's link can be shared; setItemClickListener
        // wires its click handler.
        flipButton.visibility = if (item.getCanShareLink()) View.VISIBLE else View.GONE

        // A fresh listener is set on every bind, capturing the current item and section, so a
        // recycled card never opens the menu for an earlier item.
        overflowButton.setOnClickListener {
            ItemActionMenus.showItemOverflowMenu(ViewUtil.getActivity(this@PostItemTablet), overflowButton, item, section)
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): PostItemTablet {
        return this
    }

    /**
     * Only action 0 is handled and attaches the listener to the flip button; every other action
     * value is ignored.
     */
    override fun setItemClickListener(action: Int, listener: View.OnClickListener) {
        val v: View?
        when (action) {
            0 -> v = flipButton
            else -> v = null
        }
        v?.setOnClickListener(listener)
    }

    /**
     * Always false, for every position.
     */
    override fun isEnabledAt(pos: Int): Boolean {
        return false
    }

    override fun isFullBleed(): Boolean {
        return mustFullBleed
    }

    /**
     * The arrangement picked by onMeasure; each value has a matching branch in both onMeasure and
     * onLayout.
     */
    private enum class Layout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fullWidth = MeasureSpec.getSize(widthMeasureSpec)
        val fullHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Content size excludes the item_space padding set in init; the full size is still used
        // for the full-bleed image, which spans the padding.
        val contentWidth = fullWidth - paddingLeft - paddingRight
        val contentHeight = fullHeight - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val cardWidthDp = contentWidth / density
        val cardHeightDp = contentHeight / density
        val titleLength = titleTextView.text.length

        // Card size in dp and title length pick the text size, for example 600×400 dp with a
        // 50-character title gives the large size, 280 dp wide gives the small one, and 600×400 dp
        // with an 80-character title gives the normal one.
        val titleTextSizeRes = if (cardWidthDp < 300 || cardHeightDp < 271 || titleLength > 100) {
            R.dimen.section_post_title_small_tablet
        } else if (cardWidthDp > 500 && cardHeightDp > 271 && titleLength < 60) {
            R.dimen.section_post_title_large
        } else {
            R.dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleTextSizeRes).toFloat())

        val image = getItem().availableImage

        // Any missing or zero-sized input falls back to NO_IMAGE, which also keeps the divisions
        // below away from zero widths and heights.
        layoutMode = if (contentWidth <= 0 || contentHeight <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0) {
            Layout.NO_IMAGE
        } else if (mustFullBleed) {
            // mustFullBleed wins over the aspect-ratio rules whenever a usable image exists.
            if (oneUp) Layout.FULL_BLEED_ONE_UP else Layout.FULL_BLEED
        } else {
            val imageWidth = image.original_width
            val imageHeight = image.original_height
            val layoutAspectRatio = contentWidth.toFloat() / contentHeight

            val imageAspectRatio = imageWidth.toFloat() / imageHeight
            // Height of the image if scaled to the content width; with content 800×1000 px at
            // density 2 and a 1200×600 image this is 400 px, leaving (1000−400)/2 = 300 dp for
            // text.
            val scaledHeight = (imageHeight * contentWidth).toFloat() / imageWidth
            val aspectRatio = layoutAspectRatio / imageAspectRatio
            val titleTextHeight = (contentHeight - scaledHeight) / density
            // IMAGE_TOP needs more than MIN_TEXT_HEIGHT_DP of text room and a landscape image
            // wider than a third of the content; in the example above 300 > 240 and 1200 > 266.7,
            // so IMAGE_TOP is chosen.
            val showTopImage = titleTextHeight > MIN_TEXT_HEIGHT_DP && (imageWidth > imageHeight && imageWidth > contentWidth / 3f)
            if (showTopImage) {
                // image is very wide: show in top/center area
                Layout.IMAGE_TOP
            } else if (aspectRatio > 2) {
                // layout is much wider than the image, so make it full-height on the right side
                Layout.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                // default layout: image on the right side with text beside it
                Layout.IMAGE_RIGHT
            }
        }

        // reset margins, since they may depend on layoutMode
        marginParams(titleTextView).setMargins(0, 0, 0, 0)
        // A margin set in one branch would otherwise carry into a later pass that chose a
        // different layout.
        marginParams(excerptTextView).setMargins(0, 0, 0, 0)
        marginParams(buttonsContainerView).setMargins(0, 0, 0, 0)

        // Each branch also sets text colors, inverted button styles and the image foreground,
        // because these too stay on the views between passes.
        when (layoutMode) {
            Layout.NO_IMAGE -> {

                attributionView.setInverted(false)
                LayoutDirections.setInverted(flipButton, false, false)
                LayoutDirections.setInverted(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                // title
                ViewMargins.applyMargins(marginParams(buttonsContainerView), gap, 0, 0, 0)
                // The buttons are measured first so the title can be given the remaining width
                // beside them.
                measureChildWithinPadding(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The buttons' width with margins is passed as width already used, so the title
                // wraps before reaching them.
                measureChildWithMargins(titleTextView, widthMeasureSpec, MeasuringLayout.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)

                // attribution and excerpt
                measureChildWithinPadding(attributionView, widthMeasureSpec, heightMeasureSpec)
                // The excerpt starts below the taller of the title and the button row, plus the
                // attribution line, matching the order onLayout stacks them.
                val titleAndAttributionHeight = max(MeasuringLayout.getMeasuredHeightWithMargins(buttonsContainerView), MeasuringLayout.getMeasuredHeightWithMargins(titleTextView)) + MeasuringLayout.getMeasuredHeightWithMargins(attributionView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, titleAndAttributionHeight)
            }
            Layout.FULL_BLEED -> {

                // The image is darkened and the attribution and buttons inverted because in this
                // layout they are drawn on top of the image.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                attributionView.setInverted(true)
                LayoutDirections.setInverted(flipButton, true, false)
                LayoutDirections.setInverted(overflowButton, true, false)

                titleTextView.setTextColor(colorTitleInverted)

                // excerpt
                marginParams(excerptTextView).topMargin = gap

                // title and buttons
                ViewMargins.applyMargins(marginParams(buttonsContainerView), gap, 0, 0, gap)
                // The image spans the full view width, padding included, and may take at most four
                // fifths of the full height; 1000 px tall allows 800 px.
                MeasuringLayout.measureView(imageView,
                        MeasureSpec.makeMeasureSpec(fullWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(fullHeight * 4 / 5, MeasureSpec.AT_MOST))
                measureChildWithinPadding(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                val imageAndAttributionHeight = MeasuringLayout.getMeasuredHeightWithMargins(imageView) + MeasuringLayout.getMeasuredHeightWithMargins(imageAttributionTextView)

                // The excerpt is measured for the space under the image, its credit and the bottom
                // padding.
                MeasuringLayout.measureViewBelow(excerptTextView,
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.AT_MOST),
                        imageAndAttributionHeight + (paddingBottom))

                measureChildWithinPadding(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // attribution next to buttons, then title
                measureChildWithMargins(attributionView, widthMeasureSpec, MeasuringLayout.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)
                measureChildWithinPadding(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            Layout.FULL_BLEED_ONE_UP -> {

                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                attributionView.setInverted(false)
                LayoutDirections.setInverted(flipButton, true, false)
                LayoutDirections.setInverted(overflowButton, true, false)

                titleTextView.setTextColor(colorTitle)

                marginParams(titleTextView).topMargin = gap
                marginParams(excerptTextView).topMargin = gap
                marginParams(buttonsContainerView).bottomMargin = gap

                // buttons
                measureChildWithinPadding(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                var contentTop = 0
                // The header column is half the content width less the gap, for example (800 − 8)
                // / 2 = 396 px, and is shared by attribution, title, image credit and excerpt.
                val maxWidthOfHeaderContent = (contentWidth - gap) / 2
                val maxWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidthOfHeaderContent, MeasureSpec.EXACTLY)

                MeasuringLayout.measureView(attributionView, maxWidthMeasureSpec, heightMeasureSpec)
                contentTop += MeasuringLayout.getMeasuredHeightWithMargins(attributionView)

                MeasuringLayout.measureViewBelow(titleTextView, maxWidthMeasureSpec, heightMeasureSpec, contentTop)
                contentTop += MeasuringLayout.getMeasuredHeightWithMargins(titleTextView)

                // image, then image attribution and excerpt below it
                MeasuringLayout.measureViewBelow(imageView, MeasureSpec.makeMeasureSpec(fullWidth, MeasureSpec.EXACTLY), heightMeasureSpec, contentTop)

                // Whatever height the image leaves, less the bottom padding, bounds the credit and
                // excerpt under it.
                val remainingHeightMeasureSpec = MeasureSpec.makeMeasureSpec(fullHeight - MeasuringLayout.getMeasuredHeightWithMargins(imageView) - paddingBottom, MeasureSpec.AT_MOST)
                MeasuringLayout.measureView(imageAttributionTextView, maxWidthMeasureSpec, remainingHeightMeasureSpec)

                MeasuringLayout.measureViewBelow(excerptTextView,
                        maxWidthMeasureSpec,
                        remainingHeightMeasureSpec,
                        MeasuringLayout.getMeasuredHeightWithMargins(imageAttributionTextView))
            }
            Layout.IMAGE_TOP -> {

                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)
                LayoutDirections.setInverted(flipButton, false, false)
                LayoutDirections.setInverted(overflowButton, false, false)

                titleTextView.setTextColor(colorTitle)

                marginParams(titleTextView).topMargin = gap

                ViewMargins.applyMargins(marginParams(buttonsContainerView), gap, gap, 0, 0)
                // The image fills the content width and may use at most three fifths of the
                // content height.
                MeasuringLayout.measureView(imageView,
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(contentHeight * 3 / 5, MeasureSpec.AT_MOST))
                measureChildWithinPadding(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                // attribution
                val attributionY = MeasuringLayout.getMeasuredHeightWithMargins(imageView) + MeasuringLayout.getMeasuredHeightWithMargins(imageAttributionTextView)
                // attributionY is the height already used above the attribution: the image plus
                // its credit.
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, attributionY)

                // title
                val titleTop = attributionY + MeasuringLayout.getMeasuredHeightWithMargins(attributionView)
                measureChildWithinPadding(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The title is measured beside the buttons, starting under image, credit and
                // attribution.
                measureChildWithMargins(titleTextView, widthMeasureSpec, MeasuringLayout.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, titleTop)

                // excerpt
                val excerptY = titleTop + max(MeasuringLayout.getMeasuredHeightWithMargins(buttonsContainerView), MeasuringLayout.getMeasuredHeightWithMargins(titleTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, excerptY)
            }
            Layout.IMAGE_RIGHT -> {

                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)
                LayoutDirections.setInverted(flipButton, false, false)
                LayoutDirections.setInverted(overflowButton, false, false)

                titleTextView.setTextColor(colorTitle)

                ViewMargins.applyMargins(marginParams(buttonsContainerView), gap, 0, 0, 0)
                measureChildWithinPadding(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithinPadding(attributionView, widthMeasureSpec, heightMeasureSpec)

                // In this layout the attribution's height is the offset for the title row.
                val titleY = MeasuringLayout.getMeasuredHeightWithMargins(attributionView)
                // measure title
                measureChildWithMargins(titleTextView, widthMeasureSpec, MeasuringLayout.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, titleY)

                val excerptY = titleY + max(MeasuringLayout.getMeasuredHeightWithMargins(buttonsContainerView), MeasuringLayout.getMeasuredHeightWithMargins(titleTextView))

                // image
                val maxImageHeight = contentHeight - excerptY
                // The image may use half the width left after the gap and all height below the
                // title row, for example 396 × 400 px for 800 × 600 content with excerptY 200.
                val maxImageWidth = (contentWidth - gap) / 2
                val maxImageAspectRatio = maxImageWidth.toFloat() / maxImageHeight
                // The ratio is used as width over height, since the height below is the width
                // divided by it.
                val imageAspectRatio = image!!.aspectRatio()
                // only show the image if it will be >= 120px wide
                val minDisplayableImageWidth = 120
                val imageMeasuredWidth: Int
                val imageMeasuredHeight: Int
                // A 1.5 ratio against the 0.99 box gives 396 × 264; a 0.25 ratio gives 400 high
                // and 100 wide, under 120, so the image and its credit are hidden.
                if (imageAspectRatio >= maxImageAspectRatio) {
                    // image is wider than allowed
                    imageMeasuredWidth = maxImageWidth
                    imageMeasuredHeight = (maxImageWidth / imageAspectRatio).toInt()
                } else {
                    // image is taller than allowed
                    imageMeasuredHeight = maxImageHeight
                    imageMeasuredWidth = (maxImageHeight * imageAspectRatio).toInt()
                    if (imageMeasuredWidth < minDisplayableImageWidth) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                MeasuringLayout.measureView(imageView,
                        MeasureSpec.makeMeasureSpec(imageMeasuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageMeasuredHeight, MeasureSpec.EXACTLY))

                val imageWidthWithMargins = MeasuringLayout.getMeasuredWidthWithMargins(imageView)
                val imageHeightWithMargins = MeasuringLayout.getMeasuredHeightWithMargins(imageView)

                // The credit is held to the image's width and placed under the image.
                MeasuringLayout.measureViewBelow(imageAttributionTextView, MeasureSpec.makeMeasureSpec(imageWidthWithMargins, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST), excerptY + imageHeightWithMargins)

                // excerpt
                excerptTextView.setBlock(FLStaticTextView.BlockType.TOP_RIGHT, contentWidth - (gap + imageWidthWithMargins), MeasuringLayout.getMeasuredHeightWithMargins(imageAttributionTextView) + imageHeightWithMargins)
                // The TOP_RIGHT block set just above passes the width left beside the image and
                // gap (800 − (8 + 396) = 396 px in the example) and the height of image plus
                // credit.
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, excerptY)
            }
            Layout.IMAGE_RIGHT_FULL_HEIGHT -> {

                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                attributionView.setInverted(false)
                LayoutDirections.setInverted(flipButton, true, false)
                LayoutDirections.setInverted(overflowButton, true, false)

                titleTextView.setTextColor(colorTitle)

                // The margins put gap space between the buttons and the image they sit over.
                ViewMargins.applyMargins(marginParams(buttonsContainerView), 0, gap, gap, 0)
                measureChildWithinPadding(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // excerpt and image
                val uncroppedSideWidth = (contentWidth - gap) / 2
                val sideHeightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
                // The credit is measured first at half width only to learn its height, so the
                // image can be measured below it.
                MeasuringLayout.measureView(imageAttributionTextView, MeasureSpec.makeMeasureSpec(uncroppedSideWidth, MeasureSpec.AT_MOST), sideHeightMeasureSpec)
                MeasuringLayout.measureViewBelow(imageView, MeasureSpec.makeMeasureSpec(uncroppedSideWidth, MeasureSpec.AT_MOST), sideHeightMeasureSpec, MeasuringLayout.getMeasuredHeightWithMargins(imageAttributionTextView))
                // The image's actual width becomes the side column width, and the credit is
                // measured again to that width.
                val maxSideWidth = MeasuringLayout.getMeasuredWidthWithMargins(imageView)
                // image attribution
                MeasuringLayout.measureView(imageAttributionTextView, MeasureSpec.makeMeasureSpec(maxSideWidth, MeasureSpec.AT_MOST), sideHeightMeasureSpec)

                // attribution

                val leftMargin = maxSideWidth + gap
                // leftMargin is passed as width already used, keeping attribution, title and
                // excerpt out of the image column.
                measureChildWithMargins(attributionView, widthMeasureSpec, leftMargin, heightMeasureSpec, 0)

                var contentTop = MeasuringLayout.getMeasuredHeightWithMargins(attributionView)
                // title
                measureChildWithMargins(titleTextView, widthMeasureSpec, leftMargin, heightMeasureSpec, contentTop)
                contentTop += MeasuringLayout.getMeasuredHeightWithMargins(titleTextView)

                // excerpt
                measureChildWithMargins(excerptTextView, widthMeasureSpec, leftMargin, heightMeasureSpec, contentTop)
            }
        }
        // The card always takes the full size offered by the parent, whatever its children
        // measured.
        setMeasuredDimension(fullWidth, fullHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        // Despite its name this is the right content edge in local coordinates, for example 1000 −
        // 16 = 984 for a 1000 px wide view with 16 px padding; height is likewise the bottom
        // content edge.
        val width = r - l - paddingRight
        val height = b - t - paddingBottom

        when (layoutMode) {
            Layout.NO_IMAGE -> {
                // Title and buttons share the top row; the next row starts below the taller of the
                // two.
                var y = top + max(
                        layout(titleTextView, top, left, width, Gravity.START),
                        layout(buttonsContainerView, top, left, width, Gravity.END))
                y += layout(attributionView, y, left, width, Gravity.CENTER_HORIZONTAL)
                layout(excerptTextView, y, left, width, Gravity.CENTER_HORIZONTAL)
            }
            Layout.FULL_BLEED -> {
                // image
                var y = imageView.measuredHeight
                // The image is placed at 0,0, over the padding, so it reaches the card's top and
                // side edges.
                imageView.layout(0, 0, imageView.measuredWidth, y)

                // Attribution and buttons are stacked upward from the image's bottom edge, and the
                // title above them, so all three sit over the lower part of the image.
                y -= max(layoutReverse(attributionView, y, left, width, Gravity.START),
                        layoutReverse(buttonsContainerView, y, left, width, Gravity.END))
                layoutReverse(titleTextView, y, left, width, Gravity.START)

                // image attribution, excerpt
                y = imageView.measuredHeight
                y += layout(imageAttributionTextView, y, left, width, Gravity.END)
                layout(excerptTextView, y, left, width, Gravity.CENTER_HORIZONTAL)
            }
            Layout.FULL_BLEED_ONE_UP -> {
                // image
                var y = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, y)

                // buttons and title
                layoutReverse(buttonsContainerView, y, left, width, Gravity.END)
                // The buttons sit over the image's bottom edge, which matches their inverted
                // style, while title and attribution are stacked below the image in normal colors.
                y += layout(titleTextView, y, left, width, Gravity.START)
                layout(attributionView, y, left, width, Gravity.START)

                // image attribution, excerpt
                y = imageView.measuredHeight
                y += layout(imageAttributionTextView, y, left, width, Gravity.END)
                layout(excerptTextView, y, left, width, Gravity.END)
            }

            Layout.IMAGE_TOP -> {
                // The image is centered at the top and each following row starts where the
                // previous one ended.
                var y = top + layout(imageView, top, left, width, Gravity.CENTER_HORIZONTAL)
                y += layout(imageAttributionTextView, y, left, width, Gravity.END)

                y += max(
                        layout(titleTextView, y, left, width, Gravity.START),
                        layout(buttonsContainerView, y, left, width, Gravity.END))
                y += layout(attributionView, y, left, width, Gravity.CENTER_HORIZONTAL)
                layout(excerptTextView, y, left, width, Gravity.CENTER_HORIZONTAL)
            }

            Layout.IMAGE_RIGHT -> {
                var y = top + max(
                        layout(titleTextView, top, left, width, Gravity.START),
                        layout(buttonsContainerView, top, left, width, Gravity.END))
                y += layout(attributionView, y, left, width, Gravity.CENTER_HORIZONTAL)
                layout(excerptTextView, y, left, width, Gravity.CENTER_HORIZONTAL)

                // The image starts at the same y as the excerpt, at END, so it fills the top
                // corner beside the excerpt text.
                y += layout(imageView, y, left, width, Gravity.END)
                layout(imageAttributionTextView, y, left, width, Gravity.END)
            }
            Layout.IMAGE_RIGHT_FULL_HEIGHT -> {
                var y = top + layout(titleTextView, top, left, width, Gravity.START)
                y += layout(attributionView, y, left, width, Gravity.START)
                layout(excerptTextView, y, left, width, Gravity.START)

                layout(imageView, top, left, width, Gravity.END)
                // The credit is anchored upward from the bottom content edge, at the foot of the
                // image column.
                layoutReverse(imageAttributionTextView, height, left, width, Gravity.END)
                layout(buttonsContainerView, top, left, width, Gravity.END)
            }
        }
    }

    companion object {

        /**
         * Compared with the text room in dp computed in onMeasure, not with pixels.
         */
        private val MIN_TEXT_HEIGHT_DP = 240

        // convenience so sub-View properties aren't too verbose

        private fun marginParams(view: View): ViewGroup.MarginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
    }
}
