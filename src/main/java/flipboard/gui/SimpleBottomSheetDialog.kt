package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View

/**
 * A bottom sheet dialog that can open fully expanded.
 */
class SimpleBottomSheetDialog(context: Context) : BottomSheetDialog(context) {
    private var expandable = false

    /** The behaviour of the sheet (after setContentView). */
    val bottomSheetBehavior: BottomSheetBehavior<View>
        get() = BottomSheetBehavior.from(findViewById<View>(android.support.design.R.id.design_bottom_sheet)!!)

    /** Expandable: shown at full height, and swiping down closes it without a half state. */
    fun setExpandable(expandable: Boolean) {
        this.expandable = expandable
    }

    override fun onStart() {
        super.onStart()
        if (expandable) {
            bottomSheetBehavior.skipCollapsed = true
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
