package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * A pagebox of items in a list, one tile to a row; a tapped row opens its item.
 */
class PageboxList(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun showItem(item: FeedItem) {
        super.showItem(item)
        val list = findViewById<ViewGroup>(R.id.pagebox_items)
        list.removeAllViews()
        for (entry in item.items.orEmpty()) {
            list.addView(ItemTiles.create(list, entry), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }
}
