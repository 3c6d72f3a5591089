/*
 * Drives an ExoPlayer shown in a PlayerView, together with a play icon and a loading view. Tapping
 * the icon starts playback at the saved start position and begins a 400 ms poll that reports
 * percent progress to the listener. Pausing, whether requested or at the end of playback, saves
 * the position for the next start, shows the icon again, stops the poll and adds the elapsed time
 * to playedTime. The isPlaying flag pairs each start with one pause. playerListener shows the
 * spinner while buffering and reports the end of playback and full buffering.
 */
package flipboard.gui

import android.net.Uri
import android.os.SystemClock
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.Player
import flipboard.util.Log
import rx.Observable
import rx.Subscription
import java.util.concurrent.TimeUnit

class VideoPlayerController(
    val playerView: PlayerView,
    val playIcon: View,
    val loadingView: View
) {
    /**
     * The player is assigned from outside, and every use goes through ?., so before it is set only
     * the UI and the timing counters change.
     */
    var player: ExoPlayer? = null
    var mediaUri: Uri? = null

    private var isPlaying: Boolean = false
    val log: Log
    /**
     * lastStartTime holds the realtime clock at the latest start and is 0 while paused. playedTime
     * adds up each start-to-pause span, including any buffering time within it.
     */
    var lastStartTime: Long = 0
    var playedTime: Long = 0
    private var startPosition: Long
    var isEnded: Boolean = false
    var listener: PlaybackCallback? = null
    private var progressSubscription: Subscription? = null

    private val duration: Long
        get() = player?.duration ?: C.TIME_UNSET

    private val readPosition: Long
        get() = player?.currentPosition ?: C.TIME_UNSET

    /**
     * Spinner, end and buffering handling happen only once this listener is added to the player.
     */
    val playerListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // buffering
                Player.STATE_BUFFERING -> loadingView.visibility = View.VISIBLE

                // ready
                Player.STATE_READY -> loadingView.visibility = View.GONE

                // ended
                Player.STATE_ENDED -> {
                    if (log.isEnabled) {
                        // For the main log the tag is the base tag alone; otherwise it is the base
                        // tag followed by the group name, here "video".
                        val tag = if (log == Log.main) Log.tag else "${Log.tag}: ${log.name}"
                        android.util.Log.d(tag, "[${this@VideoPlayerController.hashCode()}] playback ended")
                    }
                    if (listener != null) {
                        listener?.onPlaybackEnded(duration)
                    }
                    // The player has already stopped here, so only controller state is reset. The
                    // position read at the end falls within 500 ms of the duration, so the next
                    // start replays from 0.
                    pausePlayback(false)
                }

                else -> {
                }
            }

            player?.let {
                // This check runs on every state change, so onBufferingComplete can fire more than
                // once.
                if (it.bufferedPercentage == 100) {
                    if (log.isEnabled) {
                        val tag = if (log == Log.main) Log.tag else "${Log.tag}: ${log.name}"
                        android.util.Log.d(tag, "[${this@VideoPlayerController.hashCode()}] buffering complete")
                    }
                    listener?.onBufferingComplete()
                }
            }
        }
    }

    init {
        log = Log.forGroup("video")
        startPosition = C.TIME_UNSET

        playIcon.visibility = View.GONE
        loadingView.visibility = View.GONE

        playIcon.setOnClickListener { startPlayback(true) }
    }

    fun setStartPosition(position: Long) {
        // Positions near the end, or an unknown duration, restart from 0. For example, in a 60000
        // ms video, 59700 becomes 0 because 300 < 500, while 30000 is kept.
        startPosition = if (duration == C.TIME_UNSET || duration - position < 500L) 0 else position
    }

    private fun startPlayback(animate: Boolean) {
        // Like pausePlayback, a repeat call while playing (a second tap as the icon fades) is a
        // no-op, so one progress poll runs and the start time is kept.
        if (isPlaying) return
        isPlaying = true
        if (animate) {
            playIcon.animate().alpha(0.0f).withEndAction {
                playIcon.visibility = View.GONE
                playIcon.alpha = 1.0f
            }
        } else {
            playIcon.visibility = View.GONE
        }
        if (log.isEnabled) {
            val tag = if (log == Log.main) Log.tag else "${Log.tag}: ${log.name}"
            android.util.Log.d(tag, "[${hashCode()}] start video at: $startPosition")
        }
        // The seek comes before playWhenReady so that play starts at the saved position.
        player?.seekTo(startPosition)
        player?.playWhenReady = true
        lastStartTime = SystemClock.elapsedRealtime()
        // checks the playback progress periodically while playing
        progressSubscription = Observable
                .interval(400, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .subscribe {
                    // Observable.interval emits on RxJava's computation scheduler, so onProgress
                    // runs off the main thread.
                    val videoDuration = duration
                    if (videoDuration > 0) {
                        // For example, position 15000 of 60000 gives 25. An unset, negative
                        // position gives a percent outside 0..100, which is dropped.
                        val playerProgressPercent = (readPosition * 100f / videoDuration).toInt()
                        if (playerProgressPercent in 0..100) {
                            listener?.onProgress(playerProgressPercent)
                        }
                    }
                }
    }

    fun onPauseRequested() {
        pausePlayback(true)
    }

    fun pausePlayback(pausePlayer: Boolean) {
        // This is a no-op when not playing, so a repeated pause never counts played time twice.
        if (isPlaying) {
            isPlaying = false

            playIcon.visibility = View.VISIBLE
            val currentPosition = readPosition
            setStartPosition(currentPosition)
            if (log.isEnabled) {
                val tag = if (log == Log.main) Log.tag else "${Log.tag}: ${log.name}"
                android.util.Log.d(tag, "[${hashCode()}] pause video, current playback position: $startPosition")
            }

            // Callers pass false when the player has already stopped by itself, as at the end of
            // playback.
            if (pausePlayer) {
                player?.playWhenReady = false
            }

            if (lastStartTime != 0L) {
                playedTime += SystemClock.elapsedRealtime() - lastStartTime
            }
            lastStartTime = 0L
            progressSubscription?.unsubscribe()
            progressSubscription = null
        }
    }

    /** Told about playback: the end (with the video's length), full buffering and progress in percent. */
    interface PlaybackCallback {
        fun onPlaybackEnded(durationMs: Long)

        fun onBufferingComplete()

        fun onProgress(percent: Int)
    }
}
