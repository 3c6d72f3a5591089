package flipboard.gui.section.item

import android.content.Context
import android.view.View
import flipboard.app.R
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.toolbox.view.ActivatableView

/**
 * Video with an H.264 stream: its poster under a play icon, the title and text; it plays inline,
 * muted, while its page is active when the page lets it autoplay.
 */
class VideoItemView(context: Context) : BasicItemView(context), ActivatableView {
    private var allowAutoPlay = false
    private var sectionViewUsageTracker: SectionUsageTracker? = null

    init {
        inflate(context, R.layout.item_post_content, this)
        val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
    }

    fun setSectionViewUsageTracker(sectionViewUsageTracker: SectionUsageTracker?) {
        this.sectionViewUsageTracker = sectionViewUsageTracker
    }

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        findViewById<View>(R.id.item_play_icon).visibility = View.VISIBLE
    }

    override fun setCarouselPageActive(active: Boolean) {
        onVisibilityChanged(active)
    }

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        if (!isBound) return false
        val play = allowAutoPlay && visible
        InlinePlayback.update(this, feedItem.h264URL, play)
        // An inline play counts as a view of the item.
        val section = section
        if (play && section != null) {
            sectionViewUsageTracker?.trackView(section, feedItem, 0)
        }
        return visible
    }
}
