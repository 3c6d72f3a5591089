package flipboard.gui.section.item

import android.content.Context
import android.view.View
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * Video that plays in its publisher's own player (customizer URL): poster, play icon and title;
 * a tap opens the player through the page's click listener.
 */
class CustomVideoItemView(context: Context) : BasicItemView(context) {
    init {
        inflate(context, R.layout.item_post_content, this)
        val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        findViewById<View>(R.id.item_play_icon).visibility = if (item.getCustomizerVideoUrl() != null) View.VISIBLE else View.GONE
    }
}
