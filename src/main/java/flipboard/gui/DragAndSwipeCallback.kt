/*
 * Drives an ItemTouchHelper. getMovementFlags picks directions from the layout manager, and onMove
 * forwards each hover to the listener while remembering the first start position and the last
 * target. clearView reports one drop when the gesture ends and then resets that state. Moves
 * therefore build up from onMove calls until clearView, which must run before the next drag can
 * record a fresh start.
 */
package flipboard.gui

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Lets the user drag items of a list or grid to reorder them (and swipe them away when
 * [swipeEnabled]); the [listener] moves the items and is told where a dragged item was dropped.
 */
class DragAndSwipeCallback(
        private val listener: Listener,
        private val layoutManager: LinearLayoutManager,
        private val swipeEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

        fun onSwiped(position: Int)

        fun onDrop(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
    }

    /**
     * Adapter position where the current drag began. NO_POSITION means no drag is in progress, so
     * onMove records only the first position of each drag.
     */
    private var dragStartPosition = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.canDrag(viewHolder)) {
            // Items the listener refuses get no flags at all, so they can be neither dragged nor
            // swiped.
            return 0
        }
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else if (layoutManager.orientation == LinearLayoutManager.VERTICAL) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        } else {
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        }
        // Swiping runs across the list's axis: START/END for a vertical list, UP/DOWN for a
        // horizontal one. Grids never swipe, since all four directions are already used for
        // dragging.
        val swipeFlags = if (swipeEnabled && layoutManager !is GridLayoutManager) {
            if (layoutManager.orientation == LinearLayoutManager.VERTICAL) ItemTouchHelper.START or ItemTouchHelper.END else ItemTouchHelper.UP or ItemTouchHelper.DOWN
        } else 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return listener.canDrag(target)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (dragStartPosition == RecyclerView.NO_POSITION) {
            dragStartPosition = viewHolder.adapterPosition
        }
        listener.onMove(viewHolder, target)
        lastTarget = target
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onSwiped(viewHolder.adapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val target = lastTarget
        val dropPosition = viewHolder.adapterPosition
        // No drop is reported when nothing moved, when the item ended where it began (dragged from
        // 2 to 4 and back to 2), or when its position is no longer known.
        if (dragStartPosition != RecyclerView.NO_POSITION && target != null && dropPosition != dragStartPosition && dropPosition != RecyclerView.NO_POSITION) {
            listener.onDrop(dragStartPosition, viewHolder, dropPosition, target)
        }
        // Reset after every gesture, reported or not, so the next drag records a new start.
        dragStartPosition = RecyclerView.NO_POSITION
        lastTarget = null
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = swipeEnabled
}
