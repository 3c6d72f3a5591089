package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * Image item on phones: the picture with its caption below.
 */
class ImageItemViewPhone(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    private var fullBleed = false

    /** Light text for pages with a dark header background. */
    fun setInverted(inverted: Boolean) {
        val color = if (inverted) Color.WHITE else Color.BLACK
        titleView?.setTextColor(color)
        textView?.setTextColor(color)
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        fullBleed = isFullBleed
        val padding = if (isFullBleed) 0 else resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        imageView?.scaleType = if (isFullBleed) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    override fun isFullBleed() = fullBleed

    override fun isFullBleedSupported() = true

    companion object {
        /**
         * Whether the item's image is big enough, and close enough to the area's shape, to fill
         * an area of the given share of the screen.
         */
        @JvmStatic
        fun canFullBleed(item: FeedItem, areaWidth: Float, areaHeight: Float): Boolean {
            return item.canShowFullBleedImage(areaWidth, areaHeight)
        }
    }
}
