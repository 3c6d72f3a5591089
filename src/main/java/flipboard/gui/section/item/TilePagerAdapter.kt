package flipboard.gui.section.item

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem

/**
 * Pages of item tiles for a horizontal pager; a tap calls onClick, or opens the item when there
 * is none.
 */
internal class TilePagerAdapter(private val items: List<FeedItem>, private val onClick: View.OnClickListener?) : PagerAdapter() {
    override fun getCount() = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val tile = ItemTiles.create(container, items[position], onClick)
        container.addView(tile)
        return tile
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any) = view === item
}
