package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.view.ViewCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/**
 * A tinted button that can show a loading text while its action runs (clicks are off meanwhile).
 */
open class IconButton : AppCompatButton, FLTextIntf {
    private var textBeforeLoading: CharSequence? = null

    /** The colour the button's background is tinted with. */
    var backgroundTintColor: Int = 0
        set(value) {
            field = value
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(value))
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Shows [loadingText] in place of the label and ignores clicks until [hideLoading]. */
    fun showLoading(loadingText: CharSequence?) {
        if (textBeforeLoading == null) {
            textBeforeLoading = text
        }
        text = loadingText
        isClickable = false
    }

    /** Puts the label back and takes clicks again. */
    fun hideLoading() {
        textBeforeLoading?.let { text = it }
        textBeforeLoading = null
        isClickable = true
    }
}
