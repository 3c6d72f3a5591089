// Stand-in for ExoPlayer's MediaSource: the media a player is prepared with.
package com.google.android.exoplayer2.source

import android.net.Uri

interface MediaSource {
    val uri: Uri

    /** The media duration in ms, or C.TIME_UNSET when it is not known. */
    val durationMs: Long
}
