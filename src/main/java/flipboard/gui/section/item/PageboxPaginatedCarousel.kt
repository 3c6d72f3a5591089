package flipboard.gui.section.item

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * A pagebox of items shown one at a time in a horizontal carousel; a tapped page opens its item.
 */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun showItem(item: FeedItem) {
        super.showItem(item)
        findViewById<ViewPager>(R.id.pagebox_pager).adapter = TilePagerAdapter(item.items.orEmpty(), null)
    }

    override fun isFullBleed() = true
}
