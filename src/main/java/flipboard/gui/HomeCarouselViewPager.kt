package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The home carousel's pager: paging by swipe can be turned off, and it can scroll to a page on
 * its own and say when it got there.
 */
class HomeCarouselViewPager : ViewPager {
    private var scrollEnabled = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Off: swipes don't move the pager (setCurrentItem still does). */
    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onTouchEvent(ev)

    /**
     * Scrolls (animated) to [position] after [delayMs]; [onDone] runs once the pager rests there
     * (at once when it is already there).
     */
    @JvmOverloads
    fun scrollToPage(position: Int, delayMs: Long = 0L, onDone: (() -> Unit)? = null) {
        val scroll = Runnable {
            if (currentItem == position) {
                onDone?.invoke()
            } else {
                if (onDone != null) {
                    addOnPageChangeListener(object : SimpleOnPageChangeListener() {
                        override fun onPageScrollStateChanged(state: Int) {
                            if (state == SCROLL_STATE_IDLE) {
                                removeOnPageChangeListener(this)
                                onDone()
                            }
                        }
                    })
                }
                setCurrentItem(position, true)
            }
        }
        if (delayMs > 0) postDelayed(scroll, delayMs) else post(scroll)
    }
}
