package flipboard.flip

import android.support.v4.view.PagerAdapter
import android.view.ViewGroup

/**
 * The pages of a [FlipView]: built by [instantiateItem] and added to the flip view (see
 * [FlipView.addPage]), removed by [destroyItem].
 */
abstract class FlipPagerAdapter : PagerAdapter() {
    /** The object of the page the pager last made current (see [FlipView.currentView]). */
    var primaryItem: Any? = null
        private set

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        primaryItem = obj
    }
}
