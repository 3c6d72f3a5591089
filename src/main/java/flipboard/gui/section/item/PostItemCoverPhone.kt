package flipboard.gui.section.item

import android.content.Context
import android.view.View
import flipboard.app.R
import flipboard.toolbox.view.ActivatableView

/**
 * The cover post of a favorite's first page on phones: a large image, the title and an overflow
 * button (the adapter opens the section menu from it).
 */
class PostItemCoverPhone(context: Context) : BasicItemView(context), ActivatableView {
    private var allowAutoPlay = false

    val overflowIconView: View

    init {
        inflate(context, R.layout.item_post_cover_phone, this)
        overflowIconView = findViewById(R.id.item_cover_overflow)
    }

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    override fun isFullBleed() = true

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
