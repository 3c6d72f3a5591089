/*
 * Keeps the number in a field, so that showItem can write it again after the base class binds the
 * item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * Post item of a numbered section: its position number beside the title.
 */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    private var number = 0

    fun setNumber(number: Int) {
        this.number = number
        findViewById<TextView>(R.id.item_number)?.text = resources.getString(R.string.item_number_format, number)
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        // Before any setNumber call, the format gets 0.
        setNumber(number)
    }
}
