// Stand-in for ExoPlayer's DefaultDataSourceFactory: keeps the context and user agent that media would be read with.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(val context: Context, val userAgent: String?) : DataSource.Factory
