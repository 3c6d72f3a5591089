package flipboard.gui.actionbar

import android.content.Context
import android.support.v7.widget.Toolbar
import android.util.AttributeSet

/**
 * The app's toolbar, usable as an activity's action bar.
 */
class FLToolbar : Toolbar {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
