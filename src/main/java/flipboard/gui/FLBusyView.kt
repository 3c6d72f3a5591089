/*
 * A progress bar set to indeterminate in each constructor, so it spins instead of showing a
 * fraction, whether it is made in code or inflated from layout XML.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The app's spinner: an indeterminate progress bar.
 */
class FLBusyView : ProgressBar {
    constructor(context: Context) : super(context) {
        isIndeterminate = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIndeterminate = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isIndeterminate = true
    }
}
