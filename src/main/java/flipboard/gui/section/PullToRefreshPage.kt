package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/** How far past the first or last page the user must pull before a release acts. */
internal const val pullToRefreshThreshold = 0.3f

/**
 * The notice shown when the user pulls past the first page (refresh) or the last one (load more):
 * it tells whether letting go now will act.
 */
class PullToRefreshPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    private var notOverFlipTextId = R.string.flip_down_to_refresh
    private var overFlipTextId = R.string.release_to_refresh
    private val textView = TextView(context)

    var willRefresh: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                updateText()
            }
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        textView.gravity = Gravity.CENTER
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        updateText()
    }

    fun setStateNotOverFlipTextId(textId: Int) {
        notOverFlipTextId = textId
        updateText()
    }

    fun setStateOverFlipTextId(textId: Int) {
        overFlipTextId = textId
        updateText()
    }

    private fun updateText() {
        textView.setText(if (willRefresh) overFlipTextId else notOverFlipTextId)
    }
}
