package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import flipboard.app.R
import flipboard.toolbox.view.ActivatableView
import flipboard.model.FeedItem

/**
 * Post item for phone sections: image (or its inline video), title and excerpt.
 */
class PostItemPhone(context: Context) : BasicItemView(context), ActivatableView {
    private var allowAutoPlay = false
    private var canFullBleed = false
    private var mustFullBleed = false
    private var isGalleryPost = false
    private val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)

    init {
        inflate(context, R.layout.item_post_content, this)
        setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
    }

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    /** The page lets this view reach under its header (top, full width). */
    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    /** The image fills the whole view, edge to edge. */
    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
        val padding = if (mustFullBleed) 0 else itemSpace
        setPadding(padding, if (mustFullBleed) 0 else paddingTop, padding, padding)
        imageView?.scaleType = if (mustFullBleed) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        // A gallery post says how many pictures it holds in place of its excerpt.
        if (isGalleryPost) {
            textView?.visibility = View.VISIBLE
            textView?.text = resources.getString(R.string.gallery_image_count_format, item.getImageCount())
        }
    }

    override fun isFullBleed() = mustFullBleed

    /**
     * A full-bleed image at the top of the page runs under the page's header; anything else goes
     * below it.
     */
    override fun applyTopPadding(topPadding: Int): Boolean {
        if (canFullBleed && mustFullBleed) return true
        return super.applyTopPadding(topPadding)
    }

    override fun setCarouselPageActive(active: Boolean) {
        onVisibilityChanged(active)
    }

    /** Plays the inline video, when the page lets it autoplay, while the page is current. */
    override fun onVisibilityChanged(visible: Boolean): Boolean {
        if (!isBound) return false
        InlinePlayback.update(this, feedItem.getInlineH264VideoItem()?.h264URL, allowAutoPlay && visible)
        return visible
    }
}
