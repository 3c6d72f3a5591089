package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.util.ActivityUtils
import flipboard.util.ViewUtil

/**
 * A "list" item on tablets: its title over the titles of the items it lists; a tapped row opens
 * that item.
 */
class ListItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun showItem(item: FeedItem) {
        super.showItem(item)
        val rows = findViewById<ViewGroup>(R.id.list_item_rows)
        rows.removeAllViews()
        val inflater = LayoutInflater.from(context)
        for (entry in item.items.orEmpty()) {
            val row = inflater.inflate(R.layout.item_list_row, rows, false) as TextView
            row.text = entry.strippedTitle ?: entry.plainText
            row.tag = entry
            row.setOnClickListener { ActivityUtils.launchItem(ViewUtil.getActivity(this), entry, "layout") }
            rows.addView(row)
        }
    }
}
