package flipboard.gui

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText

/**
 * The app's text field: a material field with validators and a helper text below it.
 */
open class FLEditText : MaterialEditText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** The text (empty rather than null). */
    override fun getText(): Editable = super.getText() ?: SpannableStringBuilder()

    /** Whether the text passes every validator, without showing an error. */
    open fun isValid(): Boolean {
        val content = text?.toString() ?: ""
        return validators?.all { it.isValid(content, content.isEmpty()) } ?: true
    }
}
