package flipboard.gui.section.item

import android.content.Context

/**
 * Placeholder for an item the reader flagged or hid: the layout's notice (R.id.removed_text) in
 * place of the item's content.
 */
class FlaggedItemView(context: Context, layoutRes: Int) : BasicItemView(context) {
    init {
        inflate(context, layoutRes, this)
    }
}
