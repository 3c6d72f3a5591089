package flipboard.gui.section.item

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView

/**
 * Plays an item's H.264 video muted and looping in place of its poster while the page is active.
 */
class InlineVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : VideoView(context, attrs) {
    private var playingUrl: String? = null

    init {
        setOnPreparedListener { player ->
            player.setVolume(0f, 0f)
            player.isLooping = true
        }
        // A video that can't be played leaves the poster in view.
        setOnErrorListener { _, _, _ ->
            stop()
            true
        }
    }

    fun play(url: String) {
        if (playingUrl == url && isPlaying) return
        playingUrl = url
        visibility = View.VISIBLE
        setVideoURI(Uri.parse(url))
        start()
    }

    fun stop() {
        if (playingUrl == null) return
        playingUrl = null
        stopPlayback()
        visibility = View.GONE
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }
}
