package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * The app's text view; it can switch to light text for dark backgrounds.
 */
open class FLTextView : AppCompatTextView, FLTextIntf {
    private var normalColors: ColorStateList? = null
    private var inverted = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Inverted: white text (over an image); otherwise the colours the view had. */
    open fun setInverted(inverted: Boolean) {
        if (inverted == this.inverted) {
            return
        }
        this.inverted = inverted
        if (inverted) {
            normalColors = textColors
            setTextColor(Color.WHITE)
        } else {
            normalColors?.let { setTextColor(it) }
        }
    }
}
