/*
 * A button that also takes text through FLTextIntf and dims itself while disabled.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/**
 * The app's plain text button.
 */
open class FLButton : AppCompatButton, FLTextIntf {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** A disabled button is dimmed. */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Half opacity marks a disabled button; enabling it again restores full opacity.
        alpha = if (enabled) 1f else 0.5f
    }
}
