package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A view group whose subclasses measure and place each child themselves, with the helpers below.
 * Children have margins; a GONE (or null) child measures 0 and is not placed. The layout helpers
 * return the room the child took (with its margins) so calls can be chained.
 */
abstract class MeasuringLayout : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = if (p is MarginLayoutParams) MarginLayoutParams(p) else MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    // measuring

    /** Measures a child with the parent's specs, less the padding and the child's margins. */
    fun measureChildView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isShown(child)) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    fun measureChildWithSpecs(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun measureChildWithinPadding(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    // placing from the top edge: returns the height taken

    /** Places a child with its top at [top], between [left] and [right] as [gravity] says. */
    fun layoutChild(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
        if (!isShown(child)) {
            return 0
        }
        val lp = child!!.layoutParams as MarginLayoutParams
        val x = horizontalPosition(child, left, right, gravity, lp)
        val y = top + lp.topMargin
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getMeasuredHeightWithMargins(child)
    }

    fun layoutView(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(child, top, left, right, gravity)

    fun layout(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(child, top, left, right, gravity)

    fun placeView(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(child, top, left, right, gravity)

    fun layoutVertical(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(child, top, left, right, gravity)

    fun layoutTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(child, top, left, right, gravity)

    // placing from the bottom edge: returns the height taken

    /** Places a child with its bottom at [bottom], between [left] and [right] as [gravity] says. */
    fun layoutReverse(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
        if (!isShown(child)) {
            return 0
        }
        val lp = child!!.layoutParams as MarginLayoutParams
        val x = horizontalPosition(child, left, right, gravity, lp)
        val y = bottom - lp.bottomMargin - child.measuredHeight
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getMeasuredHeightWithMargins(child)
    }

    fun layoutViewFromBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutReverse(child, bottom, left, right, gravity)

    fun placeViewAbove(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutReverse(child, bottom, left, right, gravity)

    // placing from the side edges: returns the width taken

    /** Places a child with its left at [left], between [top] and [bottom] as [gravity] says. */
    fun layoutLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (!isShown(child)) {
            return 0
        }
        val lp = child!!.layoutParams as MarginLayoutParams
        val x = left + lp.leftMargin
        val y = verticalPosition(child, top, bottom, gravity, lp)
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getMeasuredWidthWithMargins(child)
    }

    /** Places a child with its right at [right], between [top] and [bottom] as [gravity] says. */
    fun layoutRight(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (!isShown(child)) {
            return 0
        }
        val lp = child!!.layoutParams as MarginLayoutParams
        val x = right - lp.rightMargin - child.measuredWidth
        val y = verticalPosition(child, top, bottom, gravity, lp)
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return getMeasuredWidthWithMargins(child)
    }

    /**
     * Places a child at [start] from the start edge (the left, or the right of this view when
     * [rtl]), between [top] and [bottom] as [gravity] says.
     */
    fun layoutHorizontal(child: View?, start: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
        return if (rtl) layoutRight(child, width - start, top, bottom, gravity) else layoutLeft(child, start, top, bottom, gravity)
    }

    companion object {
        private fun isShown(child: View?): Boolean = child != null && child.visibility != View.GONE

        private fun margins(child: View): MarginLayoutParams? = child.layoutParams as? MarginLayoutParams

        @JvmStatic
        fun getMeasuredWidthWithMargins(child: View?): Int {
            if (!isShown(child)) {
                return 0
            }
            val lp = margins(child!!)
            return child.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        @JvmStatic
        fun getMeasuredHeightWithMargins(child: View?): Int {
            if (!isShown(child)) {
                return 0
            }
            val lp = margins(child!!)
            return child.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        @JvmStatic
        fun measuredHeightOf(child: View?): Int = getMeasuredHeightWithMargins(child)

        @JvmStatic
        fun getChildHeight(child: View?): Int = getMeasuredHeightWithMargins(child)

        @JvmStatic
        fun getHeightWithMargins(child: View?): Int = getMeasuredHeightWithMargins(child)

        @JvmStatic
        fun getViewHeight(child: View?): Int = getMeasuredHeightWithMargins(child)

        @JvmStatic
        fun measuredHeight(child: View?): Int = getMeasuredHeightWithMargins(child)

        /** Measures a child with the given specs less its margins. */
        @JvmStatic
        fun measureView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureViewBelow(child, widthMeasureSpec, heightMeasureSpec, 0)

        /** The width a measured child takes, with its margins. */
        @JvmStatic
        fun measureWidth(child: View?): Int = getMeasuredWidthWithMargins(child)

        /**
         * Measures a child in the room left below [usedHeight]: the height spec shrinks by it and
         * by the child's margins (the width spec by the margins).
         */
        @JvmStatic
        fun measureViewBelow(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int, usedHeight: Int) {
            if (!isShown(child)) {
                return
            }
            val lp = margins(child!!)
            val horizontalMargins = (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            val verticalMargins = (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
            child.measure(shrink(widthMeasureSpec, horizontalMargins, lp?.width),
                    shrink(heightMeasureSpec, usedHeight + verticalMargins, lp?.height))
        }

        private fun shrink(spec: Int, by: Int, size: Int?): Int {
            val mode = MeasureSpec.getMode(spec)
            val available = Math.max(0, MeasureSpec.getSize(spec) - by)
            return when {
                size != null && size >= 0 -> MeasureSpec.makeMeasureSpec(if (mode == MeasureSpec.UNSPECIFIED) size else Math.min(size, available), MeasureSpec.EXACTLY)
                size == LayoutParams.MATCH_PARENT && mode != MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY)
                mode == MeasureSpec.UNSPECIFIED -> spec
                else -> MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST)
            }
        }

        /**
         * Places a child with its start at x = [startEdge] (its left, or its right when [rtl]),
         * within a row of [height] from [top], vertically as [gravity] says. Returns how far the
         * start edge moves past it, margins included: forward, or backward (negative) when [rtl].
         */
        @JvmStatic
        fun layoutChild(child: View?, startEdge: Int, top: Int, height: Int, gravity: Int, rtl: Boolean): Int {
            if (!isShown(child)) {
                return 0
            }
            val lp = margins(child!!)
            val x = if (rtl) startEdge - (lp?.rightMargin ?: 0) - child.measuredWidth else startEdge + (lp?.leftMargin ?: 0)
            val y = verticalPosition(child, top, top + height, gravity, lp)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return if (rtl) -getMeasuredWidthWithMargins(child) else getMeasuredWidthWithMargins(child)
        }

        /**
         * Places a child with its end at x = [endEdge] (its right, or its left when [rtl]), centred
         * in a row of [height]. Returns how far the end edge moves past it, margins included:
         * backward (negative), or forward when [rtl].
         */
        @JvmStatic
        fun layoutChildFromEnd(child: View?, endEdge: Int, height: Int, rtl: Boolean): Int {
            if (!isShown(child)) {
                return 0
            }
            val lp = margins(child!!)
            val x = if (rtl) endEdge + (lp?.leftMargin ?: 0) else endEdge - (lp?.rightMargin ?: 0) - child.measuredWidth
            val y = verticalPosition(child, 0, height, Gravity.CENTER_VERTICAL, lp)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return if (rtl) getMeasuredWidthWithMargins(child) else -getMeasuredWidthWithMargins(child)
        }

        private fun horizontalPosition(child: View, left: Int, right: Int, gravity: Int, lp: MarginLayoutParams?): Int {
            val leftMargin = lp?.leftMargin ?: 0
            val rightMargin = lp?.rightMargin ?: 0
            val rtl = child.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val absolute = Gravity.getAbsoluteGravity(gravity, if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
            return when (absolute and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - rightMargin - child.measuredWidth
                Gravity.CENTER_HORIZONTAL -> left + leftMargin + (right - left - leftMargin - rightMargin - child.measuredWidth) / 2
                else -> left + leftMargin
            }
        }

        private fun verticalPosition(child: View, top: Int, bottom: Int, gravity: Int, lp: MarginLayoutParams?): Int {
            val topMargin = lp?.topMargin ?: 0
            val bottomMargin = lp?.bottomMargin ?: 0
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> bottom - bottomMargin - child.measuredHeight
                Gravity.CENTER_VERTICAL -> top + topMargin + (bottom - top - topMargin - bottomMargin - child.measuredHeight) / 2
                else -> top + topMargin
            }
        }
    }
}
