/*
 * Tabs are plain TextViews built by setViewPager, which also adds a page-change listener to the
 * pager. That listener keeps selectedPosition and selectionOffset current, and onDraw reads both
 * to place the indicator. As the offset goes from 0 to 1, the indicator slides from the selected
 * tab toward the next one. The tabs' selected state changes only when a page is fully selected,
 * not during a drag.
 */
package flipboard.gui.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of tab titles over a [ViewPager]: tapping a title shows its page, and a line under the
 * selected title follows the pager as it moves.
 */
class SlidingTabLayout : LinearLayout {
    private var pager: ViewPager? = null
    /**
     * A single opaque black by default; it never becomes empty, because setSelectedIndicatorColors
     * ignores empty input.
     */
    private var indicatorColors = intArrayOf(0xFF000000.toInt())
    private var selectedPosition = 0
    /**
     * The fraction, from 0 to 1, that the pager has scrolled from selectedPosition toward the next
     * page.
     */
    private var selectionOffset = 0f
    private val indicatorPaint = Paint()
    /**
     * 3 dp in pixels, for example 9 px at density 3.0.
     */
    private val indicatorHeight = (resources.displayMetrics.density * 3).toInt()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = HORIZONTAL
        // A LinearLayout skips onDraw by default, and without this line the indicator would never
        // be drawn.
        setWillNotDraw(false)
    }

    /**
     * Shows a tab per page of [adapter] (titles from getPageTitle) for [viewPager]. With
     * [distributeMode] 1 the tabs share the width evenly; with 0 each is as wide as its title.
     */
    fun setViewPager(distributeMode: Int, viewPager: ViewPager, adapter: PagerAdapter) {
        pager = viewPager
        // Earlier tabs are dropped, so a repeated call does not stack a second row.
        removeAllViews()
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            val padding = (resources.displayMetrics.density * 12).toInt()
            tab.setPadding(padding, padding, padding, padding)
            tab.setOnClickListener { viewPager.currentItem = i }
            // Mode 1 gives each tab zero width and weight 1, so they split the row; any other
            // value wraps each title.
            val lp = if (distributeMode == 1) LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f) else LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            addView(tab, lp)
        }
        // Matches the pager's page before any scroll event arrives.
        selectedPosition = viewPager.currentItem
        updateSelection()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // During a drag the pager reports the left page and its offset; only a redraw
                // follows, so tab selection waits for onPageSelected.
                selectedPosition = position
                selectionOffset = positionOffset
                invalidate()
            }

            override fun onPageSelected(position: Int) {
                selectedPosition = position
                selectionOffset = 0f
                updateSelection()
                invalidate()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /** The indicator's colour for each tab (the last one repeats). */
    fun setSelectedIndicatorColors(vararg colors: Int) {
        if (colors.isNotEmpty()) {
            indicatorColors = colors
            invalidate()
        }
    }

    private fun updateSelection() {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == selectedPosition
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Null when there are no tabs or the position lies beyond them, so nothing is drawn.
        val tab = getChildAt(selectedPosition) ?: return
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        val next = getChildAt(selectedPosition + 1)
        if (selectionOffset > 0f && next != null) {
            // Example: the tab spans 0 to 100 and the next tab spans 100 to 250; at offset 0.5 the
            // bar spans 50 to 175.
            left += (next.left - tab.left) * selectionOffset
            right += (next.right - tab.right) * selectionOffset
        }
        // Indexed by position and clamped to the last colour; with two colours, tab 4 uses
        // colors[1].
        indicatorPaint.color = indicatorColors[Math.min(selectedPosition, indicatorColors.size - 1)]
        canvas.drawRect(left, (height - indicatorHeight).toFloat(), right, height.toFloat(), indicatorPaint)
    }
}
