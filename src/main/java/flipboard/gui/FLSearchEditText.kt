/*
 * A text field that every constructor sets up the same way: one line, plain text input, and a
 * search action key on the keyboard.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

/**
 * A one-line search field with the keyboard's search action.
 */
class FLSearchEditText : AppCompatEditText {
    constructor(context: Context) : super(context) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUp()
    }

    private fun setUp() {
        setSingleLine(true)
        inputType = InputType.TYPE_CLASS_TEXT
        // The action key is labelled search; pressing it delivers IME_ACTION_SEARCH to any
        // OnEditorActionListener on the field.
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
}
