/*
 * Part of the ExoPlayer 2 stand-in (see Player.kt): an HLS source. It reads the master playlist
 * and reports each #EXT-X-STREAM-INF variant (BANDWIDTH, RESOLUTION, URI) as a video track.
 */
package com.google.android.exoplayer2.source.hls

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource private constructor(
    private val uri: Uri,
    private val dataSourceFactory: DataSource.Factory
) : MediaSource {

    override fun loadVideoFormats(): List<Format> {
        val lines = dataSourceFactory.open(uri).bufferedReader().use { it.readLines() }.map { it.trim() }
        val formats = ArrayList<Format>()
        lines.forEachIndexed { i, line ->
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                val bandwidth = Regex("(?<![-A-Z])BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toInt() ?: 0
                val size = Regex("RESOLUTION=(\\d+)x(\\d+)").find(line)?.groupValues
                val variant = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                formats.add(Format(variant, bandwidth, size?.get(1)?.toInt() ?: 0, size?.get(2)?.toInt() ?: 0))
            }
        }
        return formats
    }

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        /**
         * This stub keeps the flag but never reads it and always loads the whole playlist, whereas
         * ExoPlayer uses it to skip loading media chunks while preparing.
         */
        private var allowChunklessPreparation = false

        fun setAllowChunklessPreparation(allow: Boolean) = apply { allowChunklessPreparation = allow }

        fun createMediaSource(uri: Uri) = HlsMediaSource(uri, dataSourceFactory)
    }
}
