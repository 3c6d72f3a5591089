// Stand-in for ExoPlayer's constants: the unset-time marker.
package com.google.android.exoplayer2

object C {
    /** Marks a time or duration that is not known. */
    const val TIME_UNSET: Long = Long.MIN_VALUE + 1
}
