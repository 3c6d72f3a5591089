/*
 * Shows a feed item that links to a section, preferring the linked section's own title,
 * description and tile image and falling back to the item's fields when it has no section or the
 * section lacks one. setIsFullBleed changes padding and image scaling together and stores the flag
 * that the isFullBleed override reports.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide

/**
 * A link to another section: its tile image, title and description; a tap opens the section
 * through the page's click listener.
 */
class SectionLinkItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    private var fullBleed = false

    fun setIsFullBleed(isFullBleed: Boolean) {
        fullBleed = isFullBleed
        // Full bleed drops all padding so the image reaches the edges; otherwise each side gets
        // item_space.
        val padding = if (isFullBleed) 0 else resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        // CENTER_CROP fills the edge-to-edge frame by cropping; FIT_CENTER keeps the whole image
        // inside the padding.
        imageView?.scaleType = if (isFullBleed) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    override fun isFullBleed() = fullBleed

    override fun isFullBleedSupported() = true

    override fun showItem(item: FeedItem) {
        val linked = item.section
        titleView?.setTextOrHide(linked?.title ?: item.strippedTitle)
        // Tried in order: the section's description, the item's description, then its plain text.
        textView?.setTextOrHide(linked?.description ?: item.description ?: item.plainText)
        showImage(imageView, linked?.tileImage ?: item.availableImage)
    }
}
