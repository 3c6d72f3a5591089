package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.toolbox.ColorParser
import flipboard.toolbox.setTextOrHide

/**
 * A video ad: its poster under a play icon, the title and a "sponsored" line; a tap plays it
 * through the page's click listener. Alone on its page it takes the ad's background colour.
 */
class VideoAdItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    private var blend = false

    /**
     * Blended into a page with other items: no background colour of its own.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        findViewById<View>(R.id.item_play_icon)?.visibility = View.VISIBLE
        textView?.setTextOrHide(item.reason?.text ?: resources.getString(R.string.sponsored_title))
        val color = item.backgroundColor
        if (!blend && color != null) {
            setBackgroundColor(ColorParser.parseColor(color))
        }
    }
}
