package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v4.widget.ImageViewCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * An icon that takes the colour of what is behind it: dark by default, white when inverted.
 */
class FLChameleonImageView : AppCompatImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var tint: ColorStateList? = null

    /** Tints the icon (white when [inverted], else the given default colour or none). */
    fun setInverted(inverted: Boolean, defaultColor: Int? = null) {
        if (tint == null) {
            tint = ImageViewCompat.getImageTintList(this)
        }
        ImageViewCompat.setImageTintList(this, when {
            inverted -> ColorStateList.valueOf(Color.WHITE)
            defaultColor != null -> ColorStateList.valueOf(defaultColor)
            else -> tint
        })
    }
}
