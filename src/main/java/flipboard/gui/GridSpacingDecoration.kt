/*
 * Offsets each grid cell so every gap between columns and around the grid equals the item_space
 * dimension. A cell's left and right insets depend on its column, and only the first row gets a
 * top inset.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.res.R

/**
 * Even gaps between the cells of a grid of [spanCount] columns (and around the grid).
 */
class GridSpacingDecoration(context: Context, private val spanCount: Int) : RecyclerView.ItemDecoration() {
    private val spacing = context.resources.getDimensionPixelSize(R.dimen.item_space)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position gets no offsets at all.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        // The column comes from the position alone, so every item must fill exactly one span.
        val column = position % spanCount
        // Take spacing 30 and 3 columns: column 0 gets left 30 and right 10, column 1 gets 20/20,
        // and column 2 gets 10/30. Each inner gap then sums to 30, and both outer edges are 30.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        if (position < spanCount) {
            outRect.top = spacing
        }
        outRect.bottom = spacing
    }
}
