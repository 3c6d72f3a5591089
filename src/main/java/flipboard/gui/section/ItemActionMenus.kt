/*
 * Builds an item's overflow menu entry by entry and then shows it. Share and open in browser
 * appear only when the item has a source URL, save image only when ImageSaveChecker allows it, and
 * hide only when allowHide is set. Each entry's action runs only when that entry is picked.
 */
package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.util.ImageSaveChecker
import flipboard.util.ImageSaver
import flipboard.util.ItemActionLauncher

/**
 * The overflow menu of an item: add it to a magazine, share it, open it in the browser and, where
 * allowed, save its image and hide it from the section.
 */
object ItemActionMenus {

    /**
     * Shows the menu at [anchor]. Hiding the item hides [itemView] and confirms on [rootView] in
     * a snackbar whose text takes [textColorRes].
     */
    @JvmStatic
    @JvmOverloads
    fun showItemOverflowMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section,
                             itemView: View? = null, rootView: View? = null, textColorRes: Int = R.color.true_black,
                             allowHide: Boolean = true) {
        val menu = OverflowMenu(activity, anchor)
        menu.addItemById(R.string.action_sheet_add_to_magazine, item.canShareUrl()) {
            ItemActionLauncher.launch(activity, anchor, section, item, "overflow_menu", null)
        }
        val url = item.sourceURL
        // Share and open in browser both need the source URL, so neither entry is added when it is
        // null.
        if (url != null) {
            menu.addItemById(R.string.share_button, true) {
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, item.title)
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                // The chooser lets the user pick the app that receives the shared text each time.
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_button)))
            }
            menu.addItemById(R.string.open_in_browser, true) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        if (ImageSaveChecker.canSaveImage(item)) {
            menu.addItemById(R.string.save_image, true) {
                ImageSaver.requestSaveImage(activity, item, section)
            }
        }
        if (allowHide) {
            menu.addItemById(R.string.hide_item, true) {
                FlipboardManager.instance.user.hideItem(item)
                // itemView and rootView default to null, so callers that pass neither get only the
                // hide recorded on the user. ItemActionBar is one such caller. They get no view
                // change and no snackbar.
                itemView?.visibility = View.GONE
                rootView?.let { root ->
                    val snackbar = Snackbar.make(root, R.string.hidden_item_text_hidden, Snackbar.LENGTH_SHORT)
                    // The text color is set on the first TextView found under the snackbar's view.
                    // When none is found, the color stays as it was.
                    firstTextView(snackbar.view)?.setTextColor(RxUtil.getColor(activity, textColorRes))
                    snackbar.show()
                }
            }
        }
        // The popup is shown only after every entry has been added.
        menu.popupMenu.show()
    }

    /**
     * A depth-first search that visits children in order and returns the first TextView it meets,
     * the view itself included, or null.
     */
    private fun firstTextView(view: View): TextView? {
        if (view is TextView) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                firstTextView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
