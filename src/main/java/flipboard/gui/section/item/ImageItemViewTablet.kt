package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.app.R
import flipboard.gui.section.AttributionTablet
import flipboard.model.FeedItem

/**
 * Image item on tablets: the picture, its caption and the attribution row.
 */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun showItem(item: FeedItem) {
        super.showItem(item)
        val section = section ?: return
        findViewById<AttributionTablet>(R.id.attribution)?.bind(section, item)
    }
}
