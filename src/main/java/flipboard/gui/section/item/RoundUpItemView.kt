/*
 * Stacks an optional child item view above a horizontal row of similar items, and measures and
 * places both views itself. bind builds a fresh SimilarItemsAdapter from the item's similar items,
 * while setChildView attaches the main view separately. onLayout records the row's top-left
 * corner, which onInterceptTouchEvent uses to let the row handle its own scroll gestures.
 * setActive passes activation to the adapter, records view tracking and notifies the activity.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import flipboard.resources.R
import flipboard.gui.MeasuringLayout
import flipboard.gui.bindView
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.activation.ActivatableView
import flipboard.util.ViewUtil

class RoundUpItemView(context: Context) : MeasuringLayout(context), AdItem, ActivatableView {
    private val recyclerView: RecyclerView by bindView(R.id.similar_items_recycler_view)

    lateinit var feedItem: FeedItem
    lateinit var section: Section

    var adapter: SimilarItemsAdapter? = null

    private var childView: AdItem? = null

    /**
     * Both offsets are refreshed on each layout and are 0 before the first one, so until then
     * every down or move event skips interception.
     */
    private var recyclerBottomOffset: Int = 0
    private var leftOffset: Int = 0

    /**
     * Passed to the adapter at bind time and used by setActive. When it is null, no views are
     * tracked.
     */
    var sectionViewUsageTracker: SectionUsageTracker? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): RoundUpItemView {
        return this
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        // A missing similar-items list binds as an empty row.
        val relatedItems = item.similarItems ?: emptyList()
        adapter = SimilarItemsAdapter(context, section, relatedItems, sectionViewUsageTracker)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        val spaceWidth = resources.getDimensionPixelSize(R.dimen.item_space)
        // The spacing is added once; a rebind keeps the decoration the first bind added.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(SpaceItemDecoration(spaceWidth))
        recyclerView.adapter = adapter
    }

    /**
     * Not attached by bind; setItemClickListener forwards to this child and is a no-op without one.
     */
    fun setChildView(childViewHolder: AdItem) {
        childView = childViewHolder
        addView(childViewHolder.view)
    }

    /* Don't intercept touches that land on the similar items row, so that it can be scrolled horizontally. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only down and move events at or below and to the right of the row's top-left corner are
        // left to the row. All other events get the default handling.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= leftOffset && ev.y >= recyclerBottomOffset
                || ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= leftOffset && ev.y >= recyclerBottomOffset) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun setItemClickListener(id: Int, listener: View.OnClickListener) {
        childView?.setItemClickListener(id, listener)
    }

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }

    override fun isFullBleedSupported(): Boolean {
        return false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val containerWidth = MeasureSpec.getSize(widthMeasureSpec)
        val containerHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(containerWidth, containerHeight)

        // The row is measured first with the parent's specs, and the child gets exactly the
        // remaining height. For example, a 1000-pixel container with a 300-pixel row leaves 700
        // for the child.
        measureChildWithSpecs(recyclerView, widthMeasureSpec, heightMeasureSpec)

        val childHeight = containerHeight - getViewHeight(recyclerView)
        val widthSpec = MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        measureChildWithSpecs(childView?.view, widthSpec, heightSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childLeftOffset = paddingLeft
        val parentWidth = right - left - paddingRight

        // The child is placed first, and the offset it returns becomes the row's top.
        val offset = layoutChild(childView?.view, paddingTop, childLeftOffset, parentWidth, Gravity.CENTER)
        layoutChild(recyclerView, offset, childLeftOffset, parentWidth, Gravity.CENTER)

        // Stored for onInterceptTouchEvent, in this view's own coordinates as its touch events are.
        recyclerBottomOffset = recyclerView.top
        leftOffset = recyclerView.left
    }

    override fun setActive(active: Boolean): Boolean {
        adapter?.isActive = active
        sectionViewUsageTracker?.trackView(section, feedItem, 0)
        // Requires bind to have run, since the cast needs bind's LinearLayoutManager and section
        // and feedItem are lateinit.
        val visiblePosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // The item itself is tracked at position 0, and similar items at index + 1 only when their
        // index is below the last visible position. For example, a last visible position of 3
        // tracks indices 0 to 2 as positions 1 to 3.
        feedItem.similarItems?.forEachIndexed { index, feedItem ->
            val tracker = sectionViewUsageTracker
            if (index < visiblePosition && tracker != null) {
                tracker.trackView(section, feedItem, index + 1)
            }
        }
        // Tracking above runs on both activation and deactivation. Only the activity callback
        // depends on the flag.
        if (active) {
            ViewUtil.getActivity(this).onActivated()
        } else {
            ViewUtil.getActivity(this).onDeactivated()
        }
        return active
    }

    class SpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Spacing is applied on both sides, so adjacent items end up two spacings apart.
            outRect.right = spacing
            outRect.left = spacing
        }
    }

}
