// Stand-in for ExoPlayer's Player interface: play state, position and state-change listeners.
package com.google.android.exoplayer2

interface Player {

    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
    }

    fun addListener(listener: EventListener)

    fun removeListener(listener: EventListener)

    /** One of STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED. */
    val playbackState: Int

    var playWhenReady: Boolean

    fun seekTo(positionMs: Long)

    /** The media duration in ms, or C.TIME_UNSET when not known. */
    val duration: Long

    val currentPosition: Long

    /** How much of the media is buffered, 0 to 100. */
    val bufferedPercentage: Int

    fun stop()

    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
