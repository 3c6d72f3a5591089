// Stand-in for ExoPlayer's SimpleExoPlayer: a device player with no decoder; it keeps play state and a position advanced by the clock, draws nothing.
package com.google.android.exoplayer2

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import java.util.concurrent.CopyOnWriteArrayList

/**
 * prepare() moves through buffering to ready (an extractor source once it has read its media's
 * length on a thread of its own). While ready with playWhenReady set, the position
 * grows with SystemClock.elapsedRealtime(); it stops at a known duration, where the state becomes
 * ended. Every change of state or of playWhenReady is reported to the listeners at once, on the
 * thread that made the player (posted there when another thread saw the change).
 */
class SimpleExoPlayer internal constructor() : ExoPlayer {
    private val listeners = CopyOnWriteArrayList<Player.EventListener>()
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    var mediaSource: MediaSource? = null
        private set

    private var state = Player.STATE_IDLE
    private var playing = false
    /** Position at the last clock anchor, and the clock time of that anchor while advancing. */
    private var basePositionMs = 0L
    private var anchorRealtimeMs = 0L

    override fun addListener(listener: Player.EventListener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    override fun prepare(mediaSource: MediaSource) {
        synchronized(this) {
            this.mediaSource = mediaSource
            basePositionMs = 0L
            anchorRealtimeMs = SystemClock.elapsedRealtime()
        }
        changeState(Player.STATE_BUFFERING)
        if (mediaSource is ExtractorMediaSource) {
            Thread {
                mediaSource.load()
                handler.post { if (this.mediaSource === mediaSource) becomeReady() }
            }.start()
        } else {
            changeState(Player.STATE_READY)
        }
    }

    /** Ready from now on: the position advances from here. */
    private fun becomeReady() {
        synchronized(this) { anchorRealtimeMs = SystemClock.elapsedRealtime() }
        changeState(Player.STATE_READY)
    }

    override val playbackState: Int
        get() {
            checkEnded()
            return synchronized(this) { state }
        }

    override var playWhenReady: Boolean
        get() = synchronized(this) { playing }
        set(value) {
            val changed = synchronized(this) {
                if (playing == value) {
                    false
                } else {
                    basePositionMs = advancedPosition()
                    anchorRealtimeMs = SystemClock.elapsedRealtime()
                    playing = value
                    true
                }
            }
            if (changed) notifyListeners()
        }

    override fun seekTo(positionMs: Long) {
        val reachedReadyFromEnded = synchronized(this) {
            val duration = mediaDuration()
            basePositionMs = when {
                positionMs < 0 -> 0L
                duration != C.TIME_UNSET && positionMs > duration -> duration
                else -> positionMs
            }
            anchorRealtimeMs = SystemClock.elapsedRealtime()
            state == Player.STATE_ENDED && (duration == C.TIME_UNSET || basePositionMs < duration)
        }
        if (reachedReadyFromEnded) changeState(Player.STATE_READY)
    }

    override val duration: Long
        get() = synchronized(this) { mediaDuration() }

    override val currentPosition: Long
        get() {
            checkEnded()
            return synchronized(this) { advancedPosition() }
        }

    /** With no decoder the whole known media counts as buffered once ready. */
    override val bufferedPercentage: Int
        get() = synchronized(this) {
            if ((state == Player.STATE_READY || state == Player.STATE_ENDED) && mediaDuration() != C.TIME_UNSET) 100 else 0
        }

    override fun stop() {
        synchronized(this) {
            basePositionMs = advancedPosition()
            anchorRealtimeMs = SystemClock.elapsedRealtime()
        }
        changeState(Player.STATE_IDLE)
    }

    override fun release() {
        stop()
        listeners.clear()
        synchronized(this) { mediaSource = null }
    }

    private fun mediaDuration(): Long = mediaSource?.durationMs ?: C.TIME_UNSET

    /** The position now; called with the lock held. */
    private fun advancedPosition(): Long {
        if (!playing || state != Player.STATE_READY) return basePositionMs
        val position = basePositionMs + (SystemClock.elapsedRealtime() - anchorRealtimeMs)
        val duration = mediaDuration()
        return if (duration != C.TIME_UNSET && position > duration) duration else position
    }

    /** Moves a playing player that has reached its known duration to STATE_ENDED. */
    private fun checkEnded() {
        val ended = synchronized(this) {
            val duration = mediaDuration()
            state == Player.STATE_READY && playing && duration != C.TIME_UNSET && advancedPosition() >= duration
        }
        if (ended) {
            synchronized(this) { basePositionMs = mediaDuration() }
            changeState(Player.STATE_ENDED)
        }
    }

    private fun changeState(newState: Int) {
        val changed = synchronized(this) {
            if (state == newState) {
                false
            } else {
                state = newState
                true
            }
        }
        if (changed) notifyListeners()
    }

    private fun notifyListeners() {
        if (Looper.myLooper() != handler.looper) {
            handler.post { notifyListeners() }
            return
        }
        val (play, current) = synchronized(this) { playing to state }
        for (listener in listeners) {
            listener.onPlayerStateChanged(play, current)
        }
    }
}
