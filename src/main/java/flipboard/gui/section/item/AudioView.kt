/*
 * Extends the basic item view to play the item's audio URL through one MediaPlayer held per view.
 * The player is built on the first tap and prepared asynchronously; later taps pause or resume it,
 * and the button icon follows the state. Completion, an error, a failed setup or detaching from
 * the window all release the player, so the next tap builds a new one.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide
import flipboard.util.Log

/**
 * Audio item: album art, title and author, and a button that plays or pauses the track.
 */
class AudioView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    private var player: MediaPlayer? = null
    /**
     * Looked up on each access, so it follows the current layout and is null when the layout has
     * no play button.
     */
    private val playButton: ImageView? get() = findViewById(R.id.audio_play_button)

    /**
     * The flipping (full-bleed) look: the art fills the view under light text.
     */
    fun setFlippingUI(flipping: Boolean) {
        val color = if (flipping) Color.WHITE else Color.BLACK
        titleView?.setTextColor(color)
        textView?.setTextColor(color)
        imageView?.scaleType = if (flipping) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        textView?.setTextOrHide(item.authorDisplayName)
        val button = playButton ?: return
        button.visibility = if (item.audioURL != null) View.VISIBLE else View.GONE
        button.setImageResource(R.drawable.ic_audio_play)
        button.setOnClickListener { togglePlayback() }
    }

    private fun togglePlayback() {
        val current = player
        if (current != null) {
            if (current.isPlaying) current.pause() else current.start()
            updateButton(current.isPlaying)
            return
        }
        // Reads the item from the last bind. feedItem is lateinit, so this needs a bind first,
        // which holds because showItem is what sets the click listener.
        val url = feedItem.audioURL ?: return
        try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(url)
            mediaPlayer.setOnPreparedListener { it.start(); updateButton(true) }
            mediaPlayer.setOnCompletionListener { release() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener { _, _, _ -> release(); true }
            mediaPlayer.prepareAsync()
            player = mediaPlayer
        } catch (e: Exception) {
            Log.main.warn("Cannot play audio %s: %s", url, e)
            release()
        }
    }

    private fun updateButton(playing: Boolean) {
        playButton?.setImageResource(if (playing) R.drawable.ic_audio_pause else R.drawable.ic_audio_play)
    }

    private fun release() {
        player?.release()
        player = null
        updateButton(false)
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
