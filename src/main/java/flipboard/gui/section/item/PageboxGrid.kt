/*
 * Rebuilds the grid on each showItem: chunked(COLUMNS) splits the items into rows, and each row is
 * a horizontal LinearLayout of equally weighted tiles.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * A pagebox of items in a grid of tiles, two to a row; a tapped tile opens its item.
 */
class PageboxGrid(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun showItem(item: FeedItem) {
        super.showItem(item)
        val grid = findViewById<ViewGroup>(R.id.pagebox_items)
        grid.removeAllViews()
        // Five items give rows of 2, 2 and 1 tiles, and the single last tile takes the whole row
        // width, because weights are shared only among a row's own children.
        item.items.orEmpty().chunked(COLUMNS).forEach { rowItems ->
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            for (rowItem in rowItems) {
                row.addView(ItemTiles.create(row, rowItem), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
            grid.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    companion object {
        private const val COLUMNS = 2
    }
}
