/*
 * Part of the ExoPlayer 2 stand-in (see Player.kt): media sources and the track groups they
 * report. A progressive file has one video track of unknown size.
 */
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource {
    /** The media's video tracks; read off the main thread while the player prepares. */
    fun loadVideoFormats(): List<Format>
}

class ExtractorMediaSource private constructor(private val uri: Uri) : MediaSource {

    override fun loadVideoFormats() = listOf(Format(uri.toString(), 0, 0, 0))

    /**
     * This stub never uses the data source factory, since it reads nothing from the file.
     */
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = ExtractorMediaSource(uri)
    }
}

class TrackGroup(private vararg val formats: Format) {
    val length: Int get() = formats.size

    fun getFormat(index: Int) = formats[index]
}

class TrackGroupArray(private vararg val groups: TrackGroup) {
    val length: Int get() = groups.size

    operator fun get(index: Int) = groups[index]
}
