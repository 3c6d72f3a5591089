/*
 * Fills a cover page from a feed item through the AdItem contract. bind sets the title, the author
 * line and the picture, and getItem returns the item bound last. The title falls back to the
 * section's title, an empty author line is hidden, and an item with no image hides the picture.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.section.item.AdItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.util.ImageLoader

/**
 * A section's cover page: its picture across the page with the section's title and author.
 */
class SectionCover @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), AdItem {

    private val imageView: FLMediaView by bindView(R.id.section_cover_image)
    private val titleView: TextView by bindView(R.id.section_cover_title)
    private val authorView: TextView by bindView(R.id.section_cover_author)
    private var item: FeedItem? = null

    override fun bind(section: Section?, item: FeedItem?) {
        // A null item returns here before any view changes, so the stored item and the content on
        // screen stay as they were.
        this.item = item ?: return
        RxUtil.setText(titleView, item.title ?: section?.getTitle())
        RxUtil.setTextOrHide(authorView, item.authorDisplayName)
        val image = item.availableImage
        if (image != null) {
            ImageLoader.with(context).load(image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun isFullBleedSupported(): Boolean = true
}
