package flipboard.gui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.res.R
import flipboard.service.Section

/**
 * A sheet listing where an item can be shared: "copy link" and each app that takes shared text.
 * Picking one shares the item's link there, tells the item listeners and closes the sheet, which
 * tells the dismiss listener.
 */
class ShareSheet(
        private val activity: FlipboardActivity,
        private val section: Section?,
        private val item: FeedItem,
        private val navFrom: String,
        private val dismissListener: DismissListener
) {
    /** Told when the sheet closed (after a choice or without one). */
    interface DismissListener {
        fun onShareSheetDismissed()
    }

    /** Told which target the user picked: a package name, or [TARGET_COPY_LINK]. */
    interface ItemListener {
        fun onShareTargetSelected(target: String)
    }

    private val itemListeners = ArrayList<ItemListener>()

    fun addListener(listener: ItemListener) {
        itemListeners.add(listener)
    }

    /** The text shared: the item's link, after its title when it has one. */
    private val shareText: String
        get() {
            val url = item.getSourceURL() ?: ""
            val title = item.title
            return if (title.isNullOrBlank()) url else "$title $url"
        }

    /** Shows the sheet over the activity's content. */
    fun show() {
        val list = LinearLayout(activity)
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundResource(R.color.background_light)
        list.addView(row(activity.getString(R.string.share_sheet_title), null).also { it.isEnabled = false })
        list.addView(row(activity.getString(R.string.copy_link)) { copyLink() })
        val sendIntent = Intent(Intent.ACTION_SEND).setType("text/plain")
        val targets = activity.packageManager.queryIntentActivities(sendIntent, 0)
                .filter { it.activityInfo.packageName != activity.packageName }
        for (target in targets) {
            val info = target.activityInfo
            list.addView(row(target.loadLabel(activity.packageManager)) {
                val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, shareText)
                        .putExtra(Intent.EXTRA_SUBJECT, item.title)
                        .setComponent(ComponentName(info.packageName, info.name))
                activity.startActivity(intent)
                picked(info.packageName)
            })
        }
        val scroll = ScrollView(activity)
        scroll.addView(list)
        activity.bottomSheetLayout.showWithSheetView(scroll, null)
        activity.bottomSheetLayout.addOnSheetDismissedListener { dismissListener.onShareSheetDismissed() }
    }

    private fun copyLink() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip = ClipData.newPlainText(item.title ?: section?.getTitle() ?: navFrom, item.getSourceURL())
        activity.toaster().showMessage(activity.getString(R.string.link_copied))
        picked(TARGET_COPY_LINK)
    }

    private fun picked(target: String) {
        for (listener in ArrayList(itemListeners)) {
            listener.onShareTargetSelected(target)
        }
        activity.bottomSheetLayout.dismissSheet()
    }

    private fun row(label: CharSequence, onClick: (() -> Unit)?): TextView {
        val row = TextView(activity)
        row.text = label
        row.gravity = Gravity.CENTER_VERTICAL
        val padding = (activity.resources.displayMetrics.density * 16).toInt()
        row.setPadding(padding, padding, padding, padding)
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        onClick?.let { action -> row.setOnClickListener { action() } }
        return row
    }

    companion object {
        const val TARGET_COPY_LINK = "copy_link"
    }
}
