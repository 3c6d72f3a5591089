// Stand-in for ExoPlayer's ExtractorMediaSource: a media URI read through a data source; it decodes nothing, and its length comes from the MP4 movie header that load() reads.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import java.io.DataInputStream
import java.io.IOException
import java.net.URL

class ExtractorMediaSource private constructor(override val uri: Uri, val dataSourceFactory: DataSource.Factory) : MediaSource {

    /** Unknown until [load] has read it, and when the media has no movie header. */
    @Volatile
    override var durationMs: Long = C.TIME_UNSET
        private set

    /** Reads the media's boxes up to the movie header ("moov", then "mvhd") for its length; blocks. */
    fun load() {
        try {
            DataInputStream(URL(uri.toString()).openStream().buffered()).use { durationMs = readDuration(it, Long.MAX_VALUE) }
        } catch (e: IOException) {
            // unreadable media: the length stays unknown
        }
    }

    private fun readDuration(input: DataInputStream, length: Long): Long {
        var read = 0L
        while (read < length) {
            val size = input.readInt().toLong() and 0xffffffffL
            val type = ByteArray(4).also { input.readFully(it) }.toString(Charsets.US_ASCII)
            when (type) {
                "moov" -> return readDuration(input, size - 8)
                "mvhd" -> {
                    val version = input.readInt() ushr 24
                    input.skipBytes(if (version == 1) 16 else 8) // created, modified
                    val timeScale = input.readInt()
                    val units = if (version == 1) input.readLong() else input.readInt().toLong() and 0xffffffffL
                    return if (timeScale > 0) units * 1000 / timeScale else C.TIME_UNSET
                }
                else -> input.skipBytes((size - 8).toInt())
            }
            read += size
        }
        return C.TIME_UNSET
    }

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): ExtractorMediaSource = ExtractorMediaSource(uri, dataSourceFactory)
    }
}
