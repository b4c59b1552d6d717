/*
 * Part of the ExoPlayer 2 stand-in (see Player.kt): the track selector. After the player has
 * prepared, currentMappedTrackInfo lists one video renderer with the media's video tracks; a
 * selection override in its parameters says which of them plays.
 */
package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray

interface TrackSelection {
    interface Factory
}

class AdaptiveTrackSelection {
    class Factory : TrackSelection.Factory
}

open class MappingTrackSelector {

    var currentMappedTrackInfo: MappedTrackInfo? = null
        private set

    internal fun onTracksLoaded(formats: List<Format>) {
        currentMappedTrackInfo = MappedTrackInfo(
            intArrayOf(C.TRACK_TYPE_VIDEO),
            arrayOf(if (formats.isEmpty()) TrackGroupArray() else TrackGroupArray(TrackGroup(*formats.toTypedArray())))
        )
    }

    class MappedTrackInfo internal constructor(private val rendererTypes: IntArray, private val trackGroups: Array<TrackGroupArray>) {
        val rendererCount: Int get() = rendererTypes.size

        fun getRendererType(rendererIndex: Int) = rendererTypes[rendererIndex]

        fun getTrackGroups(rendererIndex: Int) = trackGroups[rendererIndex]
    }
}

class DefaultTrackSelector(private val trackSelectionFactory: TrackSelection.Factory) : MappingTrackSelector() {

    var parameters: Parameters? = Parameters(emptyMap())

    class SelectionOverride(val groupIndex: Int, vararg val tracks: Int)

    class Parameters internal constructor(internal val overrides: Map<Int, SelectionOverride>) {
        // This stub ignores groups, so one override per renderer applies to any tracks, whereas
        // ExoPlayer keeps overrides per renderer and TrackGroupArray.
        fun getSelectionOverride(rendererIndex: Int, groups: TrackGroupArray): SelectionOverride? = overrides[rendererIndex]

        fun buildUpon() = ParametersBuilder(overrides)
    }

    class ParametersBuilder internal constructor(overrides: Map<Int, SelectionOverride>) {
        private val overrides = HashMap(overrides)

        constructor() : this(emptyMap())

        fun setSelectionOverride(rendererIndex: Int, groups: TrackGroupArray, override: SelectionOverride?) = apply {
            if (override == null) overrides.remove(rendererIndex) else overrides[rendererIndex] = override
        }

        fun clearSelectionOverrides(rendererIndex: Int) = apply { overrides.remove(rendererIndex) }

        fun build() = Parameters(overrides)
    }
}
