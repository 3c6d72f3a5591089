package flipboard.flip

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.app.flipping.FlipUtil
import flipboard.toolbox.view.VisibilityAware

/**
 * The flipping pager of sections, articles and the tablet contents: one page at a time, flipped
 * sideways or (vertical orientation) up and down by a swipe or by [flipTo]. Past the first or
 * the last page the user can "overflip" to reveal a start or end view (pull to refresh, load more).
 */
class FlipView : FlipPager, VisibilityAware {
    enum class Orientation { HORIZONTAL, VERTICAL }

    enum class FlipState { IDLE, DRAGGING, SETTLING }

    interface OnPageChangeListener {
        /** The page at [position] is now current; [fromUser] when a swipe brought it. */
        fun onPageChanged(position: Int, fromUser: Boolean)
    }

    interface OnFlipStateChangedListener {
        fun onFlipStateChanged(state: FlipState)
    }

    interface OverflipListener {
        /** The user pulls past the end by [amount] (a fraction of the page size). */
        fun onOverflip(amount: Float)

        /** The user let go after pulling [proportion] of a page past the end. */
        fun onOverflipReleased(proportion: Float)
    }

    private var orientation = Orientation.HORIZONTAL
    private val pageChangeListeners = ArrayList<OnPageChangeListener>()
    private val flipStateListeners = ArrayList<OnFlipStateChangedListener>()
    private var pageScrollListener: ((Float, Int, Int) -> Unit)? = null
    private var pageSelectListener: ((Int, Boolean) -> Unit)? = null
    private var blockParentTouchesAfterFirstPage = false
    private var draggedByUser = false
    private var lastFlipState = FlipState.IDLE

    private var startOverflipView: View? = null
    private var startOverflipListener: OverflipListener? = null
    private var endOverflipView: View? = null
    private var endOverflipListener: OverflipListener? = null
    private var touchDownPosition = 0f
    private var overflipAmount = 0f
    private var overflipAtStart = false
    /** Whether this view's own page is current; while it is, the page shown is active. */
    private var pagesActive = false
    private var activePage: View? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        super.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                pageScrollListener?.invoke(positionOffset, position, position + 1)
            }

            override fun onPageSelected(position: Int) {
                pageSelectListener?.invoke(position, draggedByUser)
                updateActivePage()
                for (listener in ArrayList(pageChangeListeners)) {
                    listener.onPageChanged(position, draggedByUser)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                val flipState = when (state) {
                    SCROLL_STATE_DRAGGING -> FlipState.DRAGGING
                    SCROLL_STATE_SETTLING -> FlipState.SETTLING
                    else -> FlipState.IDLE
                }
                if (flipState == FlipState.DRAGGING) {
                    draggedByUser = true
                }
                // a flip starts when the pager leaves rest and ends when it rests again
                if (flipState != FlipState.IDLE && lastFlipState == FlipState.IDLE) {
                    FlipUtil.post(FlipUtil.Message.FLIP_STARTED, currentItem)
                } else if (flipState == FlipState.IDLE && lastFlipState != FlipState.IDLE) {
                    FlipUtil.post(FlipUtil.Message.FLIP_FINISHED, currentItem)
                }
                lastFlipState = flipState
                for (listener in ArrayList(flipStateListeners)) {
                    listener.onFlipStateChanged(flipState)
                }
                if (flipState == FlipState.IDLE) {
                    draggedByUser = false
                }
            }
        })
    }

    /**
     * Told by [FlipPageDispatcher] when the page holding this view becomes current or leaves: the
     * page shown now, and each page flipped to after it, is activated in turn.
     */
    override fun notifyVisibilityChanged(visible: Boolean): Boolean {
        pagesActive = visible
        updateActivePage()
        return true
    }

    /** Deactivates the page last activated and activates the current one, when they differ. */
    private fun updateActivePage() {
        val page = if (pagesActive) currentView else null
        if (page !== activePage) {
            activePage?.let { FlipPageDispatcher.setActiveRecursive(it, false) }
            activePage = page
            page?.let { FlipPageDispatcher.setActiveRecursive(it, true) }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // a page made or replaced since (the first page after loading) becomes active once placed
        updateActivePage()
    }

    /** Vertical pages flip up and down; horizontal ones sideways. */
    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        if (orientation == Orientation.VERTICAL) {
            setPageTransformer(false) { page, position ->
                // cancel the sideways slide and move the page up or down instead
                page.translationX = page.width * -position
                page.translationY = position * page.height
            }
        } else {
            setPageTransformer(false, null)
            for (i in 0 until childCount) {
                getChildAt(i).translationX = 0f
                getChildAt(i).translationY = 0f
            }
        }
    }

    fun addOnPageChangeListener(listener: OnPageChangeListener) {
        pageChangeListeners.add(listener)
    }

    fun removeOnPageChangeListener(listener: OnPageChangeListener) {
        pageChangeListeners.remove(listener)
    }

    fun addOnFlipStateChangedListener(listener: OnFlipStateChangedListener) {
        flipStateListeners.add(listener)
    }

    fun removeOnFlipStateChangedListener(listener: OnFlipStateChangedListener) {
        flipStateListeners.remove(listener)
    }

    /** Told how far the pager is between two pages: (progress, page on the left, page on the right). */
    fun setPageScrollListener(listener: (Float, Int, Int) -> Unit) {
        pageScrollListener = listener
    }

    /** Told which page became current, and whether a swipe brought it (as [OnPageChangeListener.onPageChanged]). */
    fun setPageSelectListener(listener: (Int, Boolean) -> Unit) {
        pageSelectListener = listener
    }

    /** Past the first page, swipes stay with this view instead of moving an enclosing pager. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    /** Adds a page the adapter built; [withShadow] pages are raised above the others while they flip. */
    fun addPage(page: View, withShadow: Boolean) {
        (page.parent as? ViewGroup)?.removeView(page)
        page.elevation = if (withShadow) resources.displayMetrics.density * 2 else 0f
        addView(page)
    }

    /** The view of the current page (null before the adapter made it). */
    val currentView: View?
        get() {
            // the page the pager made current; pages sit where the pager first laid them out, so
            // their place alone does not tell which one is current
            val primary = (adapter as? FlipPagerAdapter)?.primaryItem
            if (primary is View && primary.parent === this) {
                return primary
            }
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val lp = child.layoutParams as? ViewPager.LayoutParams
                if (lp?.isDecor != true && child.left == currentItem * (width + pageMargin) + paddingLeft && child.width > 0) {
                    return child
                }
            }
            return null
        }

    fun setStartOverflipView(view: View?, listener: OverflipListener?) {
        startOverflipView?.let { removeView(it) }
        startOverflipView = view
        startOverflipListener = listener
        view?.let { addOverflipView(it) }
    }

    fun setEndOverflipView(view: View?, listener: OverflipListener?) {
        endOverflipView?.let { removeView(it) }
        endOverflipView = view
        endOverflipListener = listener
        view?.let { addOverflipView(it) }
    }

    private fun addOverflipView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.visibility = View.INVISIBLE
        val lp = ViewPager.LayoutParams()
        lp.isDecor = true
        lp.width = LayoutParams.MATCH_PARENT
        lp.height = LayoutParams.MATCH_PARENT
        // drawn under the pages
        addView(view, 0, lp)
    }

    // touches

    private fun swapped(ev: MotionEvent): MotionEvent {
        if (orientation == Orientation.VERTICAL && width > 0 && height > 0) {
            ev.setLocation(ev.y / height * width, ev.x / width * height)
        }
        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (blockParentTouchesAfterFirstPage && currentItem > 0) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        val intercepted = super.onInterceptTouchEvent(swapped(ev))
        swapped(ev)
        trackOverflip(ev)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        trackOverflip(ev)
        val handled = super.onTouchEvent(swapped(ev))
        swapped(ev)
        return handled
    }

    /** Follows a pull past the first or last page and tells the overflip listeners. */
    private fun trackOverflip(ev: MotionEvent) {
        val size = (if (orientation == Orientation.VERTICAL) height else width).toFloat()
        val along = if (orientation == Orientation.VERTICAL) ev.y else ev.x
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownPosition = along
                overflipAmount = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                if (size <= 0f) {
                    return
                }
                val delta = along - touchDownPosition
                val last = (adapter?.count ?: 0) - 1
                when {
                    delta > 0 && currentItem == 0 && startOverflipListener != null -> showOverflip(true, delta / size)
                    delta < 0 && currentItem == last && endOverflipListener != null -> showOverflip(false, -delta / size)
                    overflipAmount > 0f -> showOverflip(overflipAtStart, 0f)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (overflipAmount > 0f) {
                    val amount = overflipAmount
                    val listener = if (overflipAtStart) startOverflipListener else endOverflipListener
                    showOverflip(overflipAtStart, 0f)
                    listener?.onOverflipReleased(amount)
                }
            }
        }
    }

    private fun showOverflip(atStart: Boolean, amount: Float) {
        overflipAtStart = atStart
        overflipAmount = amount
        val view = if (atStart) startOverflipView else endOverflipView
        view?.visibility = if (amount > 0f) View.VISIBLE else View.INVISIBLE
        // the current page moves aside (by half the pull) to show the view under it
        currentView?.let { page ->
            val offset = amount * (if (orientation == Orientation.VERTICAL) height else width) / 2 * (if (atStart) 1 else -1)
            if (orientation == Orientation.VERTICAL) {
                page.translationY = offset
            } else {
                page.translationX = offset
            }
        }
        (if (atStart) startOverflipListener else endOverflipListener)?.onOverflip(amount)
    }

    override fun canScrollVertically(direction: Int): Boolean {
        if (orientation == Orientation.VERTICAL) {
            return if (direction < 0) currentItem > 0 else currentItem < (adapter?.count ?: 0) - 1
        }
        return super.canScrollVertically(direction)
    }
}
