/*
 * Part of the ExoPlayer 2 stand-in (see Player.kt): where media is read from, over HTTP with the
 * given user agent.
 */
package com.google.android.exoplayer2.upstream

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.net.URL

interface DataSource {
    interface Factory {
        fun open(uri: Uri): InputStream
    }
}

open class DefaultHttpDataSourceFactory(private val userAgent: String) : DataSource.Factory {
    override fun open(uri: Uri): InputStream =
        URL(uri.toString()).openConnection().apply { setRequestProperty("User-Agent", userAgent) }.getInputStream()
}

/**
 * Ignores context; ExoPlayer's version also reads asset and content URIs.
 */
class DefaultDataSourceFactory(context: Context, userAgent: String) : DefaultHttpDataSourceFactory(userAgent)
