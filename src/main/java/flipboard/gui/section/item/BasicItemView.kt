package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

/**
 * Base of the plain item views: a column that shows the item's image, title and text in the
 * children R.id.item_image, R.id.item_title and R.id.item_text (a layout may leave any out).
 */
abstract class BasicItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), AdItem {

    protected lateinit var feedItem: FeedItem
    protected var section: Section? = null

    /** False until the first bind with an item. */
    protected val isBound: Boolean get() = ::feedItem.isInitialized

    protected val imageView: FLMediaView? get() = findViewById(R.id.item_image)
    protected val titleView: TextView? get() = findViewById(R.id.item_title)
    protected val textView: TextView? get() = findViewById(R.id.item_text)

    init {
        // Layouts set their own orientation; views built in code are columns.
        if (attrs == null) orientation = VERTICAL
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun bind(section: Section?, item: FeedItem?) {
        if (section != null) this.section = section
        if (item == null) return
        feedItem = item
        // The page's click listener reads the item from the tag, unless the adapter set one.
        if (tag == null) tag = item
        showItem(item)
    }

    /**
     * On a full-bleed page the content goes below the page's header; the side padding stays.
     */
    override fun applyTopPadding(topPadding: Int): Boolean {
        setPadding(paddingLeft, topPadding, paddingRight, paddingBottom)
        return true
    }

    /**
     * Fills the views from the item; subclasses add what else they show.
     */
    protected open fun showItem(item: FeedItem) {
        titleView?.setTextOrHide(item.strippedTitle)
        textView?.setTextOrHide(item.getStrippedExcerptText() ?: item.plainText)
        showImage(imageView, item.availableImage)
    }

    protected fun showImage(view: FLMediaView?, image: Image?) {
        if (view == null) return
        if (image == null) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            ImageLoader.with(context).load(image).into(view)
        }
    }
}
