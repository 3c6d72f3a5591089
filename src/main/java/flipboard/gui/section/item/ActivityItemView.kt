package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide

/**
 * An activity on another item ("X flipped this"): a line saying who did what, over the view of
 * the item it refers to.
 */
class ActivityItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    private var childView: AdItem? = null

    fun setChildView(childView: AdItem) {
        this.childView = childView
        val container = findViewById<ViewGroup>(R.id.activity_item_child)
        container.removeAllViews()
        container.addView(childView.getView(), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun showItem(item: FeedItem) {
        titleView?.setTextOrHide(item.plainText ?: item.text ?: item.authorDisplayName)
        childView?.bind(section, item.refersTo)
    }

    override fun setItemClickListener(index: Int, listener: OnClickListener?) {
        childView?.setItemClickListener(index, listener)
    }
}
