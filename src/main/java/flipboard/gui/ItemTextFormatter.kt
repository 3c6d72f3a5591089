package flipboard.gui

import android.content.Context
import flipboard.model.FeedItem

/**
 * Short texts about an item for bylines.
 */
object ItemTextFormatter {
    /**
     * Where the item comes from: its publisher or service's name (null when it has none).
     */
    @JvmStatic
    fun format(context: Context, item: FeedItem?): CharSequence? {
        if (item == null) {
            return null
        }
        val name = item.sourceDomain ?: item.service
        return name?.takeIf { it.isNotBlank() }
    }
}
