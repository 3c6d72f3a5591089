// Stand-in for ExoPlayer's DataSource: only its factory type, which a media source is built with.
package com.google.android.exoplayer2.upstream

interface DataSource {
    interface Factory
}
