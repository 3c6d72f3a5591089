/*
 * Supplies pages to a FlipView with one DetailWebItemView per item. Each page's view doubles as
 * its key: instantiateItem returns the view, isViewFromObject compares by identity, and
 * destroyItem removes that same view.
 */
package flipboard.detail

import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipPagerAdapter
import flipboard.item.DetailItem
import flipboard.item.WebDetailItem

internal class DetailPagerAdapter(
        private val activity: FlipboardActivity,
        private val items: List<DetailItem>
): FlipPagerAdapter() {

    override fun getCount(): Int = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Only WebDetailItem pages are supported; any other item type throws here when its page is
        // built.
        val webItem = items[position] as? WebDetailItem ?: throw NoWhenBranchMatchedException()
        val view = DetailWebItemView(activity, webItem)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view === item
    }
}
