package flipboard.gui

import android.view.ViewGroup

/**
 * Margin helpers for layout params.
 */
object ViewMargins {
    /** Sets all four margins of [params]. */
    @JvmStatic
    fun applyMargins(params: ViewGroup.MarginLayoutParams, left: Int, top: Int, right: Int, bottom: Int) {
        params.setMargins(left, top, right, bottom)
    }
}
