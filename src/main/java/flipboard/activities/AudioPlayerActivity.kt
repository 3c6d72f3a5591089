/*
 * Shows whether music is playing and lets the user silence it by taking audio focus, or give the
 * focus back. The holdingFocus flag and the system's isMusicActive together drive every label and
 * the enabled state in update. That method runs after each toggle and on every focus change.
 */
package flipboard.activities

import android.media.AudioManager
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.IconButton
import flipboard.res.R

/**
 * The audio controls: says whether audio is playing and pauses or resumes it (asking the system
 * for audio focus stops another player; giving it up lets it resume).
 */
class AudioPlayerActivity : FlipboardActivity() {
    private lateinit var audioManager: AudioManager
    private lateinit var statusView: TextView
    private lateinit var toggleButton: IconButton
    /**
     * True only while a focus request of ours was granted and not yet abandoned.
     */
    private var holdingFocus = false
    /**
     * A focus change (for example another app taking focus) just refreshes the views; holdingFocus
     * is not changed here.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { update() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        statusView = TextView(this)
        toggleButton = IconButton(this)
        layout.addView(statusView)
        layout.addView(toggleButton)
        setContentView(layout)
        toggleButton.setOnClickListener { toggle() }
        update()
    }

    @Suppress("DEPRECATION")
    private fun toggle() {
        if (holdingFocus) {
            audioManager.abandonAudioFocus(focusListener)
            holdingFocus = false
        } else if (audioManager.isMusicActive) {
            // Focus is requested only when music is active, and holdingFocus becomes true only if
            // the request was granted.
            holdingFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        update()
    }

    private fun update() {
        // Music counts as playing only while we do not hold focus.
        val playing = audioManager.isMusicActive && !holdingFocus
        statusView.setText(if (playing) R.string.audio_playing else R.string.audio_not_playing)
        toggleButton.setText(if (holdingFocus) R.string.audio_resume else R.string.audio_pause)
        // The button is off when nothing plays and we hold nothing, since there is then nothing to
        // pause or resume.
        toggleButton.isEnabled = holdingFocus || audioManager.isMusicActive
    }

    @Suppress("DEPRECATION")
    override fun onDestroy() {
        // Any focus still held is given back so the other player can resume after this screen is
        // gone.
        if (holdingFocus) {
            audioManager.abandonAudioFocus(focusListener)
        }
        super.onDestroy()
    }

    override fun getPageName(): String = "audio_player"
}
