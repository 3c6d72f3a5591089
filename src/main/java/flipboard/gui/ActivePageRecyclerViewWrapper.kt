/*
 * Hosts a RecyclerView inside a SwipeRefreshContainer and, as a VisibilityAware view, forwards
 * visibility changes to its item views. On each notification it walks the positions that the
 * LinearLayoutManager reports as visible and measures how much of each child is on screen. It then
 * activates or deactivates that child's tree through FlipPageDispatcher.setActiveRecursive. The
 * visibleViewHolders set records which holders are currently active, so each transition is
 * dispatched once rather than on every notification.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.res.R
import flipboard.flip.FlipPageDispatcher
import flipboard.toolbox.view.VisibilityAware
import flipboard.util.trace

/**
 * Wraps a RecyclerView in a swipe-refresh container and dispatches visibility
 * changes to the item views that are currently shown on screen.
 */
class ActivePageRecyclerViewWrapper : FrameLayout, VisibilityAware {
    val recyclerView: RecyclerView
    private var active: Boolean = false
    /**
     * Holders are added when they are activated and removed when they are deactivated, and
     * membership is checked before each dispatch.
     */
    private val visibleViewHolders = mutableSetOf<RecyclerView.ViewHolder>()
    val swipeRefreshLayout: SwipeRefreshContainer

    /**
     * The cast runs on first access, so a LinearLayoutManager must be set before the first
     * notification. The instance is then cached, so a layout manager set later is not seen.
     */
    private val layoutManager: LinearLayoutManager by lazy {
        recyclerView.layoutManager as LinearLayoutManager
    }

    /**
     * The pair is recomputed on every read, and either end is NO_POSITION when nothing is laid
     * out.
     */
    private val visibleViewsRange:Pair<Int, Int>
        get() = Pair(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition())

    /**
     * All three constructors build the same hierarchy: this frame, then a SwipeRefreshContainer,
     * then a RecyclerView with a fixed id.
     */
    constructor(context: Context) : super(context) {
        swipeRefreshLayout = SwipeRefreshContainer(context)
        addView(swipeRefreshLayout)
        recyclerView = RecyclerView(context).apply { id = R.id.activepage_wrapper_recyclerview_id }
        swipeRefreshLayout.addView(recyclerView)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        swipeRefreshLayout = SwipeRefreshContainer(context)
        addView(swipeRefreshLayout)
        recyclerView = RecyclerView(context).apply { id = R.id.activepage_wrapper_recyclerview_id }
        swipeRefreshLayout.addView(recyclerView)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        swipeRefreshLayout = SwipeRefreshContainer(context)
        addView(swipeRefreshLayout)
        recyclerView = RecyclerView(context).apply { id = R.id.activepage_wrapper_recyclerview_id }
        swipeRefreshLayout.addView(recyclerView)
    }

    override fun notifyVisibilityChanged(visible: Boolean): Boolean {
        // The field is set before the check below, so the condition visible && active there is
        // true exactly when visible is true.
        active = visible
        val (firstVisiblePosition, lastVisiblePosition) = visibleViewsRange
        // A NO_POSITION at either end, or an inverted range, means there is nothing to visit.
        if (firstVisiblePosition != RecyclerView.NO_POSITION && lastVisiblePosition != RecyclerView.NO_POSITION && firstVisiblePosition <= lastVisiblePosition) {
            for (position in firstVisiblePosition..lastVisiblePosition) {
                // Every position in the reported range is expected to have an attached view; a
                // null result throws here.
                val child = layoutManager.findViewByPosition(position)!!
                val holder = recyclerView.getChildViewHolder(child)
                if (visible && active) {
                    // Visibility if top of view is in mid of parent,
                    // or if bottom of view is in mid of parent,
                    // or full view is visible
                    val visibleRect = Rect()
                    position.let {
                        // The rect is filled in the child's own coordinates, so a fully shown
                        // child has a top of 0 and a bottom equal to its height.
                        child.getLocalVisibleRect(visibleRect)
                        val heightVisible = visibleRect.height()
                        val top =  visibleRect.top
                        val isTopInside = top > 0 && top < child.height
                        val bottom = visibleRect.bottom
                        val isBottomInside = 1 <= bottom && (child.height - 1) >= bottom
                        val isFullTop = visibleRect.top == 0
                        val isFullBottom = visibleRect.bottom == child.height
                        val isInside = isTopInside || isBottomInside
                        val isSizeEqual = isFullTop && isFullBottom
                        // Integer math is used. For a 400 px child whose rect runs from top 150 to
                        // bottom 400, the top counts as inside and the share is 250*100/400 = 62.
                        // For a rect from 0 to 400, neither edge counts as inside, but the size
                        // matches, which gives 100.
                        val percentVisible = if (isInside) {
                            heightVisible * 100 / child.height
                        } else if (isSizeEqual) {
                            100
                        } else {
                            0
                        }

                        // Any positive share counts as visible, and the holder's tree is activated
                        // only if it is not already in the set.
                        if (percentVisible > 0) {
                            trace("ActivePageRecyclerViewWrapper:notifyViewVisible")
                            if (!visibleViewHolders.contains(holder)) {
                                FlipPageDispatcher.setActiveRecursive(holder.itemView, true)
                                visibleViewHolders.add(holder)
                            }
                            // Leaves the let block so that the deactivation path below is skipped
                            // for a visible child.
                            return@let
                        }
                        trace("ActivePageRecyclerViewWrapper:notifyViewInvisible")
                        if (visibleViewHolders.contains(holder)) {
                            FlipPageDispatcher.setActiveRecursive(holder.itemView, false)
                            visibleViewHolders.remove(holder)
                        }
                    }
                } else {
                    // When the wrapper itself becomes invisible, every active holder in the
                    // visible range is deactivated.
                    trace("ActivePageRecyclerViewWrapper:notifyViewInvisible")
                    if (visibleViewHolders.contains(holder)) {
                        FlipPageDispatcher.setActiveRecursive(holder.itemView, false)
                        visibleViewHolders.remove(holder)
                    }
                }
                if (firstVisiblePosition == lastVisiblePosition) {
                    break
                }
            }
        }
        // The incoming visibility is returned unchanged.
        return visible
    }

}
