package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindDimensionPixelSize
import flipboard.model.Image
import flipboard.service.AppSettings
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.KeyedObjectPool
import flipboard.toolbox.bindText
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getDrawableCompat
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.util.AuthorNameFormatter
import flipboard.util.ImageManager
import flipboard.util.ViewUtil
import rx.functions.Action1

/**
 * A [HorizontalScrollView] for holding a list of [TitleSource] elements. The
 * view can be scrolled manually or programmatically scrolled in response to paging of
 * an associated [ViewPager].
 *
 * The class can be further adjusted to show images in addition to texts.
 */
class SlidingTitleLayout : HorizontalScrollView {
    private val imageHeight by bindDimensionPixelSize(R.dimen.home_carousel_sliding_image_height)
    private val itemSpacing = resources.getDimensionPixelSize(R.dimen.item_space_more)
    private val itemBorderInside = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
    private val underlineColor = if (globalSharedPrefs.getBoolean("pref_key_enable_rainbow_underline_in_home", AppSettings.getConfig().EnableRainbowUnderlineInHome)) R.drawable.rainbow_underline else R.color.brand_red
    private val floatEvaluator = FloatEvaluator()
    private val titleStrip = LinearLayout(context).apply {
        // Scroll targets come from each child's left edge, which assumes children run left to
        // right whatever the locale.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }
    private val recycledViews = KeyedObjectPool<Class<*>>(2, 10)
    private val titleItems: MutableList<TitleItem> = arrayListOf()

    /** The current title source. */
    private var elements: TitleSource = EmptyTitleSource()

    /** Parameters from the most recent [updateSelection] call. */
    private var currentPosition: Int = 0
    private var positionOffset: Float = 0f

    /** The last header offset set by [applyHeaderTransform]. */
    private var headerOffset: Float = 0f

    /** Scale factor for header title layout. */
    private var headerScale: Float = 0f

    /** Translation value for header title layout. */
    private var headerTranslation: Float = 0f

    /** The pager whose selected item corresponds to an item in this strip. */
    private lateinit var viewPager: ViewPager

    /** Reacts to [viewPager] scrolling. */
    private val pageListener = PagerListener()

    /** Reacts to clicks on scroll strip items. */
    private val titleClickListener = TitleClickListener()

    /** Represents an item in the scroll bar whose image and text can be bound. */
    private abstract class TitleItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener, backgroundRes: Int, layoutRes: Int) {
        val itemView: View = LayoutInflater.from(context).inflate(layoutRes, parent, false).apply {
            setOnClickListener(onTitleClickListener)
        }
        val indicatorLine: View = itemView.findViewById<View>(R.id.sliding_indicator_line).apply {
            background = getDrawableCompat(context, backgroundRes)
        }

        /**
         * Sets the selected fraction, which indicates how far along this item is in the
         * process of being selected. A fraction of 1 means that the item is fully
         * selected.
         */
        abstract fun setSelectedFraction(fraction: Float)
    }

    /** An [TitleItem] that uses text only. */
    private class TextTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener, backgroundRes: Int) : TitleItem(context, parent, onTitleClickListener, backgroundRes, R.layout.sliding_title) {
        val titleView: TextView = itemView.findViewById(R.id.sliding_title_text_view)
        private val selectedColor: Int = getColorCompat(context, R.color.black)
        private val unselectedColor: Int = getColorCompat(context, R.color.gray_light)

        override fun setSelectedFraction(fraction: Float) {
            // Exact 0 and 1 use the stored colors without blending.
            val color = when (fraction) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> DimensionUtils.blendColors(unselectedColor, selectedColor, fraction)
            }
            titleView.setTextColor(color)
            indicatorLine.alpha = fraction
        }
    }

    /** An [TitleItem] that uses an image in addition to text. */
    private class ImageTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener, backgroundRes: Int) : TitleItem(context, parent, onTitleClickListener, backgroundRes, R.layout.sliding_image) {
        val titleView: TextView
        val imageView: FLMediaView
        private val selectedColor: Int
        private val unselectedColor: Int

        init {
            titleView = itemView.findViewById(R.id.sliding_image_text_view)
            imageView = itemView.findViewById(R.id.sliding_image_image_view)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER

            selectedColor = getColorCompat(context, R.color.black)
            unselectedColor = getColorCompat(context, R.color.gray_light)
        }

        override fun setSelectedFraction(fraction: Float) {
            val color = when (fraction) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> DimensionUtils.blendColors(unselectedColor, selectedColor, fraction)
            }
            titleView.setTextColor(color)
            // Images never fade out completely: fraction 0 gives alpha 0.25, 0.5 gives 0.625 and 1
            // gives full opacity.
            imageView.getOrCreateImageView().alpha = 0.25f + (fraction * 0.75f)
            indicatorLine.alpha = fraction
        }
    }

    /** Reacts to page changes of [viewPager]. */
    private inner class PagerListener : ViewPager.OnPageChangeListener {
        private var scrollState = ViewPager.SCROLL_STATE_IDLE

        override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
            val childCount = titleStrip.childCount
            // Pager positions without a matching title are ignored.
            if (childCount == 0 || position < 0 || position >= childCount) {
                return
            }
            updateSelection(position, offset)
        }

        override fun onPageScrollStateChanged(state: Int) {
            scrollState = state
        }

        override fun onPageSelected(position: Int) {
            // While the pager is dragging or settling, onPageScrolled already moves the strip, so
            // snapping to offset 0 here would jump ahead of the animation.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                updateSelection(position, 0f)
            }
        }
    }

    /** Called when a [TitleItem] is clicked. */
    private inner class TitleClickListener : View.OnClickListener {
        override fun onClick(clickedView: View?) {
            for (index in 0 until titleStrip.childCount) {
                val title = titleStrip.getChildAt(index)
                if (clickedView === title) {
                    // Clicking the item that is already current changes nothing.
                    if (viewPager.currentItem != index) {
                        viewPager.currentItem = index
                    }
                    break
                }
            }
        }
    }

    /** A title source that has no elements. */
    private class EmptyTitleSource : TitleSource {
        override fun getTitleCount() = 0
        override fun getTitle(index: Int): CharSequence = ""
        override fun canEllipsize(index: Int) = false
        override fun isDisabled(index: Int) = false
        override fun getImage(index: Int): Image? = null
        override fun getItemOffset(index: Int) = 0
    }

    /** Represents a list of scrolling elements with titles and optional images. */
    interface TitleSource {
        abstract fun getTitleCount(): Int
        abstract fun canEllipsize(index: Int): Boolean
        abstract fun isDisabled(index: Int): Boolean
        abstract fun getTitle(index: Int): CharSequence
        abstract fun getImage(index: Int): Image?
        abstract fun getItemOffset(index: Int): Int
    }

    /** Sets up the title views for a single [ViewPager]. */
    constructor(context: Context) : super(context) {
        initialize()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize()
    }
    private fun initialize() {
        isHorizontalScrollBarEnabled = false
        // Stretches the strip to at least the view's width when the titles are narrow.
        isFillViewport = true

        addView(titleStrip)
    }

    /**
     * Attaches this strip to [pager]. The view assumes that every
     * element in this strip corresponds to an element in the view pager and that the view
     * pager scrolls through all the elements in the order in which they're displayed by
     * this strip.
     */
    fun setPager(pager: ViewPager) {
        // Detaches from the previous pager so it no longer moves this strip.
        if (this::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageListener)
        }
        pager.addOnPageChangeListener(pageListener)
        viewPager = pager
    }

    /** Called once when views for this strip are bound or updated. */
    fun setElements(elements: TitleSource) {
        // Recycling mechanism.
        titleStrip.removeAllViews()
        for (item in titleItems) {
            // Keep old items if possible.
            recycledViews.release(item.javaClass, item)
        }
        titleItems.clear()

        // Requires setPager to have been called first; viewPager is lateinit and reading it
        // earlier throws.
        val currentItem = viewPager.currentItem
        // For example, a 1080px display with a 32px border gives a maxWidth of 1048.
        val maxWidth = DimensionUtils.getDisplayWidth() - itemBorderInside
        val count = elements.getTitleCount()

        for (index in 0 until count) {
            val title = elements.getTitle(index)
            val image = elements.getImage(index)

            var width: Int
            val newElement: TitleItem

            if (image != null) {
                // Title and image.
                var imageTitle = recycledViews.acquire(ImageTitleItem::class.java, ImageTitleItem::class.java)
                if (imageTitle == null) {
                    imageTitle = ImageTitleItem(context, titleStrip, titleClickListener, underlineColor)
                }
                bindText(imageTitle.titleView, title)
                // The load starts only on subscribe; once an image arrives, HideImageAction hides
                // the text.
                ViewUtil.setImage(ImageManager.with(context).load(image).fit(imageTitle.imageView), imageTitle.imageView)
                        .doOnNext(HideImageAction(imageTitle))
                        .subscribe(EmptySubscriber())
                newElement = imageTitle

                // For example, an image height of 40px and an aspect ratio of 1.5 give a width of
                // 60.
                width = (imageHeight * image.aspectRatio()).toInt()
            } else {
                // Just title.
                var textTitle = recycledViews.acquire(TextTitleItem::class.java, TextTitleItem::class.java)
                if (textTitle == null) {
                    textTitle = TextTitleItem(context, titleStrip, titleClickListener, underlineColor)
                }
                textTitle.titleView.text = title
                newElement = textTitle

                val titleWidth = AuthorNameFormatter.measureTextWidth(textTitle.titleView, title)
                // Only titles wider than maxWidth that may ellipsize get the fixed maxWidth; all
                // others wrap their content.
                width = when {
                    titleWidth <= maxWidth -> ViewGroup.LayoutParams.WRAP_CONTENT
                    elements.canEllipsize(index) -> maxWidth
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }

            with(newElement.itemView) {
                // The cast relies on inflation having used titleStrip as parent, which yields
                // margin-aware LinearLayout params.
                layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    this.width = width
                    // The first item gets the inside border on its left, and the last has no
                    // trailing spacing.
                    leftMargin = if (index == 0) itemBorderInside else 0
                    rightMargin = if (index == count - 1) 0 else itemSpacing
                }

                // Show the selected indicator if this element is the one on the screen.
                newElement.setSelectedFraction(if (index == currentItem) 1f else 0f)

                titleStrip.addView(this)
            }
            titleItems.add(newElement)
        }
        this.elements = elements
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The pager may not be attached yet when the view joins the window.
        if (this::viewPager.isInitialized) {
            updateSelection(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Update scroll position.
        updateSelection(currentPosition, positionOffset)

        // Reset header to previous transform.
        applyHeaderTransform(headerOffset, headerScale, headerTranslation)
    }

    /**
     * Scrolls the title views based on the viewpager scroll position. The fractional
     * views are interpolated according to the interpolation position expressed in two
     * parts: [position] of the current item and [offset] from the next item.
     */
    private fun updateSelection(position: Int, offset: Float) {
        // Stored before the range check, so onLayout can apply them again once the children exist
        // and have their final positions.
        currentPosition = position
        positionOffset = offset

        // No update needed if there is no item at this position.
        val childCount = titleStrip.childCount
        if (childCount == 0 || position < 0 || position >= childCount) {
            return
        }

        val titleLeftView = titleStrip.getChildAt(position)
        val leftOffset = itemBorderInside + elements.getItemOffset(position)
        // Places the item leftOffset pixels from the view's edge, e.g. a child at left 200 with a
        // border of 16 and item offset 0 gives scrollX 184.
        val titleLeft = titleLeftView.left - leftOffset

        // Note: this explicitly interpolates the left titles, not the center titles.
        val targetOffset = if (position + 1 < childCount) {
            val titleRightView = titleStrip.getChildAt(position + 1)
            val titleRight = titleRightView.left - itemBorderInside - elements.getItemOffset(position + 1)

            // Interpolates between views. Scroll left edge to left edge.
            floatEvaluator.evaluate(offset, titleLeft, titleRight).toInt()
        } else {
            // The last item has no neighbour to blend toward; HorizontalScrollView clamps the
            // target to its scrollable range.
            titleLeft
        }
        scrollTo(targetOffset, 0)

        // Manage title colors. Disabled items stay unselected.
        for ((index, title) in titleItems.withIndex()) {
            val fraction = when {
                elements.isDisabled(index) -> 0f
                // Selection moves from one item to the next as the page moves, e.g. offset 0.3
                // gives 0.7 here and 0.3 to the next item.
                index == position -> 1 - offset
                index == position + 1 -> offset
                else -> 0f
            }
            title.setSelectedFraction(fraction)
        }
    }

    /**
     * Scales and translates the header title based on the scroll position of the
     * viewpager where position 0 means fully pulled down and values in (0, 1), the
     * amount pulled up, and value 1 means fully scrolled.

     * [scale] represents desired final size when fully scrolled.
     * [translation] represents desired final x translation when fully scrolled.
     */
    fun applyHeaderTransform(offset: Float, scale: Float, translation: Float) {
        // Stored so that onLayout can apply the transform again.
        headerOffset = offset
        // headerScale starts at 0, which is harmless, since an offset of 0 takes the unscaled
        // branch.
        headerScale = scale
        headerTranslation = translation

        val nextVisibility: Int
        if (offset <= 0f) {
            // Not pulled up: reset the scale and only translate.
            scaleX = 1f
            scaleY = 1f
            // For example, offset -0.5 on a 400px wide view shifts it right by 200.
            translationX = -offset * this@SlidingTitleLayout.width
            nextVisibility = View.VISIBLE
        } else if (0f < offset && offset <= 1f) {
            // Pulled up above pivot and not yet fully scrolled.
            scaleX = floatEvaluator.evaluate(offset, 1f, scale)
            scaleY = scaleX
            // Scaling about the left edge keeps the first title anchored while it shrinks.
            pivotX = 0f
            translationX = offset * translation

            // Hide once fully scrolled.
            nextVisibility = if (offset >= 0.999f) View.INVISIBLE else View.VISIBLE
        } else {
            // Out of range; leave the header as it is.
            return
        }
        visibility = nextVisibility
    }

    /** Hides the overlaid text for the given image view. */
    private class HideImageAction<T> (private val imageItem: ImageTitleItem) : Action1<T> {
        override fun call(bitmap: T) {
            // The text stands in for the image until the image has loaded.
            imageItem.titleView.visibility = View.GONE
        }
    }
}
