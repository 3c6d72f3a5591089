/*
 * Wraps an FLBusyView in a FrameLayout as its only child. The view is sized square from a toolbar
 * dimension and centered. Its indeterminate drawable gets a color filter built from the brand_red
 * resource.
 */
package flipboard.util

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import flipboard.gui.FLBusyView
import flipboard.resources.R
import flipboard.toolbox.ColorParser

/**
 * A FrameLayout containing a centered indeterminate [FLBusyView] tinted with the brand color.
 */
class BusyFrameLayout(context: Context) : FrameLayout(context) {
    init {
        val busyView = FLBusyView(context)
        val size = busyView.resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
        busyView.layoutParams = LayoutParams(size, size, Gravity.CENTER)

        val spinner = busyView.indeterminateDrawable
        val colorFilter = ColorParser.getColorFilter(busyView.context, R.color.brand_red)
        spinner.setColorFilter(colorFilter)

        addView(busyView)
    }
}
