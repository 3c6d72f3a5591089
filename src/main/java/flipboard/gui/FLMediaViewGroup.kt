package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.model.Image
import flipboard.toolbox.ImageLoadSpec
import flipboard.util.ImageManager

/**
 * Shows up to four images: one fills the view; two side by side; three as one large on the left
 * and two stacked on the right; four as a 2x2 grid.
 */
class FLMediaViewGroup : ViewGroup {
    private var foregroundDrawable: Drawable? = null
    private var pool: ImageLoadSpec? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Shows [images] (up to four). Each image view gets the click listeners; the views come from
     * [imageLoadSpec]'s pool when one is given, and go back to it when replaced.
     */
    fun setImages(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?, imageLoadSpec: ImageLoadSpec?) {
        for (i in 0 until childCount) {
            val child = getChildAt(i) as FLMediaView
            child.reset()
            pool?.recycle(child)
        }
        removeAllViews()
        pool = imageLoadSpec
        for (image in images.take(MAX_IMAGES)) {
            val mediaView = imageLoadSpec?.obtain(context) ?: FLMediaView(context)
            mediaView.foreground = foregroundDrawable?.constantState?.newDrawable()?.mutate()
            clickListener?.let { mediaView.setOnClickListener(it) }
            longClickListener?.let { mediaView.setOnLongClickListener(it) }
            val drawable = image.drawable
            if (drawable != null) {
                mediaView.setDrawable(drawable)
            } else {
                ImageManager.with(context).load(image).into(mediaView)
            }
            addView(mediaView)
        }
    }

    /** A drawable over every image (a darkening for text on top); null removes it. */
    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foregroundDrawable = drawable
        for (i in 0 until childCount) {
            (getChildAt(i) as FLMediaView).foreground = drawable?.constantState?.newDrawable()?.mutate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) width * 2 / 3 else View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val cells = cells(width, height)
        for (i in 0 until childCount) {
            val cell = cells[i]
            getChildAt(i).measure(View.MeasureSpec.makeMeasureSpec(cell[2] - cell[0], View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(cell[3] - cell[1], View.MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cells = cells(r - l, b - t)
        for (i in 0 until childCount) {
            val cell = cells[i]
            getChildAt(i).layout(cell[0], cell[1], cell[2], cell[3])
        }
    }

    /** left, top, right, bottom of each child's cell. */
    private fun cells(width: Int, height: Int): List<IntArray> {
        val halfW = width / 2
        val halfH = height / 2
        return when (childCount) {
            0 -> emptyList()
            1 -> listOf(intArrayOf(0, 0, width, height))
            2 -> listOf(intArrayOf(0, 0, halfW, height), intArrayOf(halfW, 0, width, height))
            3 -> listOf(intArrayOf(0, 0, halfW, height), intArrayOf(halfW, 0, width, halfH), intArrayOf(halfW, halfH, width, height))
            else -> listOf(intArrayOf(0, 0, halfW, halfH), intArrayOf(halfW, 0, width, halfH), intArrayOf(0, halfH, halfW, height), intArrayOf(halfW, halfH, width, height))
        }
    }

    companion object {
        private const val MAX_IMAGES = 4

        @JvmStatic
        fun bindImages(view: FLMediaViewGroup, images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) {
            view.setImages(images, clickListener, longClickListener, null)
        }
    }
}
