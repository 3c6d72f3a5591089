package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import flipboard.res.R

/**
 * A user or publisher name, with a badge after it for verified accounts.
 */
class UsernameTextView : AppCompatTextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** A null or blank type means not verified (no badge). */
    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType.isNullOrBlank()) 0 else R.drawable.ic_verified_badge
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
    }
}
