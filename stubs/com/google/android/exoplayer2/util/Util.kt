/* Part of the ExoPlayer 2 stand-in (see Player.kt): the helpers PlayerActivity calls. */
package com.google.android.exoplayer2.util

import android.content.Context
import android.net.Uri
import android.os.Build
import com.google.android.exoplayer2.C

object Util {
    @JvmField
    val SDK_INT = Build.VERSION.SDK_INT

    /** HLS for a path (or the override extension) ending in m3u8; anything else is progressive. */
    @JvmStatic
    fun inferContentType(uri: Uri, overrideExtension: String?): Int {
        // DASH and SmoothStreaming paths give TYPE_OTHER here, whereas ExoPlayer reports them as
        // their own types.
        val name = if (overrideExtension.isNullOrEmpty()) uri.lastPathSegment.orEmpty() else ".$overrideExtension"
        return if (name.lowercase().endsWith(".m3u8")) C.TYPE_HLS else C.TYPE_OTHER
    }

    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String) =
        "$applicationName (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib"
}
