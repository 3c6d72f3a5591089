package flipboard.gui

import android.content.Context
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View

/**
 * Displays an overflow menu for a given anchor view with menu items added based on string IDs or
 * plain text.
 *
 * click handlers are attached per menu item.
 */
class OverflowMenu(
        context: Context,
        anchor: View) {

    /**
     * Handlers are keyed by the MenuItem instance that menu.add returns.
     */
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    val popupMenu = PopupMenu(context, anchor).apply {
        setOnMenuItemClickListener {
            // call corresponding click handler
            clickHandlers[it]?.invoke()?.let { true } ?: false
        }
    }

    fun addItemById(itemId: Int, enabled: Boolean, clickHandler: () -> Unit) {
        // Menu.add with an int treats itemId as a string resource for the item's title.
        clickHandlers[popupMenu.menu.add(itemId).setEnabled(enabled)] = clickHandler
    }

    fun addItemByTitle(title: String, clickHandler: () -> Unit) {
        clickHandlers[popupMenu.menu.add(title)] = clickHandler
    }
}
