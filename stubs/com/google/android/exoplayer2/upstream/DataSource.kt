/*
 * Part of the ExoPlayer 2 stand-in (see Player.kt): where media is read from. Both factories open
 * http(s), file and content URIs, sending the given user agent over HTTP.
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

class DefaultDataSourceFactory(private val context: Context, userAgent: String) : DefaultHttpDataSourceFactory(userAgent) {
    override fun open(uri: Uri): InputStream = when (uri.scheme) {
        "http", "https" -> super.open(uri)
        else -> context.contentResolver.openInputStream(uri)!!
    }
}
