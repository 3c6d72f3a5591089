/*
 * Fills a status card from the item's author fields, text and image. The username line and avatar
 * are looked up by id, so a layout without them simply skips those parts.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

/**
 * A status update: the author's avatar and name, the status text and its picture.
 */
class StatusItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun showItem(item: FeedItem) {
        titleView?.setTextOrHide(item.authorDisplayName)
        // Plain text is preferred, with the raw text as the fallback.
        textView?.setTextOrHide(item.plainText ?: item.text)
        showImage(imageView, item.availableImage)
        // Formatted only when a username exists; otherwise null is passed on.
        findViewById<TextView>(R.id.status_username)?.setTextOrHide(item.authorUsername?.let { resources.getString(R.string.flipboard_username_format, it) })
        // A layout without an avatar view stops here, after the text and image are already set.
        val avatar = findViewById<FLMediaView>(R.id.status_avatar) ?: return
        val authorImage = item.authorImage
        if (authorImage == null) {
            // Visibility is set on both branches, so it never depends on an earlier call.
            avatar.visibility = GONE
        } else {
            avatar.visibility = VISIBLE
            ImageLoader.with(context).newRequest().placeholder(R.drawable.avatar_default).load(authorImage).into(avatar)
        }
    }
}
