// Stand-in for ExoPlayer's factory: makes the clock-driven stand-in player.
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer = SimpleExoPlayer()
}
