package flipboard.flip

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * A pager that shows one page at a time and moves between pages on a swipe or on request.
 */
open class FlipPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Moves to [index] (kept within the pages), animated or at once. */
    open fun flipTo(index: Int, animate: Boolean) {
        val count = adapter?.count ?: 0
        if (count == 0) {
            return
        }
        setCurrentItem(Math.max(0, Math.min(index, count - 1)), animate)
    }
}
