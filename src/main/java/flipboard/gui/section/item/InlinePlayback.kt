package flipboard.gui.section.item

import android.view.View
import flipboard.app.R

/**
 * Starts or stops the inline video (R.id.item_video) of an item view that holds one.
 */
internal object InlinePlayback {
    fun update(itemView: View, url: String?, play: Boolean) {
        val videoView = itemView.findViewById<InlineVideoView>(R.id.item_video) ?: return
        if (play && url != null) videoView.play(url) else videoView.stop()
    }
}
