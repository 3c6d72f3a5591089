package flipboard.gui

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import flipboard.flip.FlipView

/**
 * Pull to refresh around a page list or a flip view (which refreshes only from its first page).
 */
class SwipeRefreshContainer : SwipeRefreshLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Where the spinner starts and where it rests while refreshing (px from the top). */
    fun setProgressOffset(start: Int, end: Int) {
        setProgressViewOffset(false, start, end)
    }

    override fun canChildScrollUp(): Boolean {
        val child = if (childCount > 0) getChildAt(childCount - 1) else null
        if (child is FlipView) {
            return child.currentItem > 0
        }
        return super.canChildScrollUp()
    }
}
