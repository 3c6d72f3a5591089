package flipboard.flip

import android.support.v4.view.PagerAdapter

/**
 * The pages of a [FlipView]: built by [instantiateItem] and added to the flip view (see
 * [FlipView.addPage]), removed by [destroyItem].
 */
abstract class FlipPagerAdapter : PagerAdapter()
