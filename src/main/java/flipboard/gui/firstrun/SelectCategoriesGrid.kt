/*
 * Builds the category grid and reports its selection without keeping any list of its own.
 * Selection lives in each tile's selected flag, so getSelectedSections reads the child views
 * directly. onMeasure sizes every child to one shared square, and onLayout then places child i at
 * column i % columns and row i / columns.
 */
package flipboard.gui.firstrun

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FirstRunSection
import flipboard.util.ImageManager

/**
 * The category tiles of the first-run picker, laid out in rows of [columns] equal squares. Each
 * tile carries its FirstRunSection as tag; a tap toggles its selection before the click listener
 * is told.
 */
class SelectCategoriesGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private val columns = resources.getInteger(R.integer.first_run_categories_columns)
    private val spacing = resources.getDimensionPixelSize(R.dimen.first_run_categories_spacing)

    fun addCategoryTile(section: FirstRunSection, selected: Boolean, onClickListener: View.OnClickListener) {
        val tile = LayoutInflater.from(context).inflate(R.layout.first_run_category_tile, this, false)
        tile.tag = section
        tile.isSelected = selected
        tile.findViewById<TextView>(R.id.first_run_category_tile_title).text = section.title
        val image = tile.findViewById<ImageView>(R.id.first_run_category_tile_image)
        section.imageURL?.let { ImageManager.with(context).load(it).into(image) }
        tile.setOnClickListener {
            // Toggling first means the listener already sees the new state, for example through
            // getSelectedSections.
            it.isSelected = !it.isSelected
            onClickListener.onClick(it)
        }
        addView(tile)
    }

    /** The tiles now selected, in grid order. */
    fun getSelectedSections(): List<FirstRunSection> =
            (0 until childCount).map { getChildAt(it) }.filter { it.isSelected }.mapNotNull { it.tag as? FirstRunSection }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The width left after padding and the columns - 1 gaps is split evenly. For example,
        // width 1000, padding 20 + 20, spacing 10 and 3 columns give (1000 - 40 - 20) / 3 = 313.
        // Integer division drops the remainder, and the clamp keeps a narrow width from giving a
        // negative size.
        val tileSize = ((width - paddingLeft - paddingRight - spacing * (columns - 1)) / columns).coerceAtLeast(0)
        val tileSpec = MeasureSpec.makeMeasureSpec(tileSize, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            getChildAt(i).measure(tileSpec, tileSpec)
        }
        // Rows are rounded up: 7 tiles in 3 columns give 3 rows. With no tiles, rows is 0 and the
        // height is the padding alone.
        val rows = (childCount + columns - 1) / columns
        val height = paddingTop + paddingBottom + rows * tileSize + (rows - 1).coerceAtLeast(0) * spacing
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Every tile was measured to the same square, so its measured width serves as both the
            // step and the size.
            val size = child.measuredWidth
            val left = paddingLeft + (i % columns) * (size + spacing)
            val top = paddingTop + (i / columns) * (size + spacing)
            child.layout(left, top, left + size, top + size)
        }
    }
}
