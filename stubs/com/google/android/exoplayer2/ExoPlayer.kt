// Stand-in for the ExoPlayer interface: a Player that is prepared with a media source.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.MediaSource

interface ExoPlayer : Player {
    fun prepare(mediaSource: MediaSource)
}
