/*
 * Plain stand-in for ExoPlayer 2 (not served by any registry here; a media player is a renderer
 * and is not rebuilt): the members PlayerActivity calls. It decodes nothing. Preparing reports
 * buffering, reads what the media source says about its tracks (an HLS master playlist's variants
 * become the video tracks of the track selector), then reports ready; it keeps the playback
 * parameters, position and play/pause wish, and stops reporting once released.
 */
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

object C {
    const val TYPE_HLS = 2
    const val TYPE_OTHER = 3
    const val TRACK_TYPE_VIDEO = 2
}

/** One track of the media: for a video, its id (the variant's URI), bitrate and size. */
class Format(val id: String?, val bitrate: Int, val width: Int, val height: Int)

class PlaybackParameters(val speed: Float)

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

interface RenderersFactory

open class DefaultRenderersFactory(private val context: Context) : RenderersFactory {
    annotation class ExtensionRendererMode

    var extensionRendererMode = EXTENSION_RENDERER_MODE_OFF
        private set

    fun setExtensionRendererMode(@ExtensionRendererMode mode: Int) = apply { extensionRendererMode = mode }

    companion object {
        const val EXTENSION_RENDERER_MODE_OFF = 0
        const val EXTENSION_RENDERER_MODE_ON = 1
        const val EXTENSION_RENDERER_MODE_PREFER = 2
    }
}

class SimpleExoPlayer internal constructor(private val trackSelector: DefaultTrackSelector?) : Player {

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<Player.EventListener>()
    private var released = false

    /**
     * Changing this reports nothing to listeners in this stub, whereas ExoPlayer calls
     * onPlayerStateChanged with the new value.
     */
    var playWhenReady = false
    var playbackState = Player.STATE_IDLE
        private set
    var playbackParameters = PlaybackParameters(1f)
        private set
    var currentWindowIndex = 0
        private set
    /**
     * Only seekTo and prepare move this. It never advances with playback here, unlike in
     * ExoPlayer, and the state never reaches STATE_ENDED.
     */
    var currentPosition = 0L
        private set

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    fun seekTo(windowIndex: Int, positionMs: Long) {
        currentWindowIndex = windowIndex
        currentPosition = positionMs
    }

    fun setPlaybackParameters(parameters: PlaybackParameters?) {
        playbackParameters = parameters ?: PlaybackParameters(1f)
    }

    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        if (resetPosition) seekTo(currentWindowIndex, 0)
        setState(Player.STATE_BUFFERING)
        Thread {
            val formats = try {
                mediaSource.loadVideoFormats()
            } catch (e: Exception) {
                emptyList<Format>()
            }
            handler.post {
                if (!released) {
                    trackSelector?.onTracksLoaded(formats)
                    setState(Player.STATE_READY)
                }
            }
        }.start()
    }

    fun release() {
        released = true
        listeners.clear()
        playbackState = Player.STATE_IDLE
    }

    private fun setState(state: Int) {
        playbackState = state
        listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, state) }
    }
}

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(
        context: Context,
        renderersFactory: RenderersFactory,
        trackSelector: DefaultTrackSelector?,
        drmSessionManager: DefaultDrmSessionManager<FrameworkMediaCrypto>?
    ) = SimpleExoPlayer(trackSelector)
}
