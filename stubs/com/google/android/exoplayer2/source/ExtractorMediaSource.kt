// Stand-in for ExoPlayer's ExtractorMediaSource: a media URI read through a data source; with no decoder its duration stays unknown.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource

class ExtractorMediaSource private constructor(override val uri: Uri, val dataSourceFactory: DataSource.Factory) : MediaSource {

    override val durationMs: Long
        get() = C.TIME_UNSET

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): ExtractorMediaSource = ExtractorMediaSource(uri, dataSourceFactory)
    }
}
