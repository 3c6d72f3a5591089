/*
 * Builds a scrolling list from an item found in FeedItemCache by the id in the intent. intentFor
 * puts the item into that cache before the screen opens, so the lookup normally finds it. When no
 * item is found, the list shows a fallback title and the no-comments text.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.res.R
import flipboard.service.FeedItemCache
import flipboard.service.Section

/**
 * An item's comments: its title, then each comment with its author.
 */
class CommentsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is missing or the cache no longer holds the item.
        val item = intent.getStringExtra(EXTRA_ITEM_ID)?.let { FeedItemCache.getCachedItem(it) }
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        // 16 dp in pixels; for example, a density of 2.0 gives 32 px.
        val padding = (resources.displayMetrics.density * 16).toInt()
        list.setPadding(padding, padding, padding, padding)
        val title = TextView(this)
        title.text = item?.title ?: getString(R.string.comments_title)
        title.textSize = 20f
        list.addView(title)
        // Only entries of type "comment" with non-blank text are kept. A null anywhere in the
        // chain gives an empty list.
        val comments = item?.commentary?.commentary?.filter { it.type == "comment" && !it.text.isNullOrBlank() } ?: emptyList()
        if (comments.isEmpty()) {
            list.addView(TextView(this).apply { setText(R.string.no_comments) })
        }
        for (comment in comments) {
            val row = TextView(this)
            // The display name is preferred, then the username, then an empty string.
            row.text = getString(R.string.comment_format, comment.authorDisplayName ?: comment.authorUsername ?: "", comment.text)
            // Half the padding above and below each row; for example, 16 px at a density of 2.0.
            row.setPadding(0, padding / 2, 0, padding / 2)
            list.addView(row)
        }
        val scroll = ScrollView(this)
        // The list wraps its height so the ScrollView can scroll when the list is taller than the
        // screen.
        scroll.addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
    }

    override fun getPageName(): String = "comments"

    companion object {
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "flipboard_nav_from"
        const val EXTRA_OPEN_KEYBOARD = "extra_open_keyboard"

        /** The comments of [item] (kept in the item cache, which the intent names by id). */
        @JvmStatic
        fun intentFor(context: Context, section: Section?, item: FeedItem, navFrom: String, openKeyboard: Boolean): Intent {
            // The item is cached first because the intent carries only its id.
            FeedItemCache.cacheItem(item)
            return Intent(context, CommentsActivity::class.java)
                    .putExtra(EXTRA_ITEM_ID, item.id)
                    .putExtra(EXTRA_SECTION_ID, section?.meta?.remoteid)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
                    .putExtra(EXTRA_OPEN_KEYBOARD, openKeyboard)
                    .putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
        }
    }
}
