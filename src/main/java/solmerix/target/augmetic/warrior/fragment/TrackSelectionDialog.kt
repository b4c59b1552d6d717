/*
 * Builds a single-choice dialog of the video tracks that the player's track selector currently
 * maps, labels each track by height or bitrate, and turns the choice into a selection override on
 * the selector's parameters. Callers build it through createForTrackSelector, which puts the
 * selector and a dismiss listener on the instance. willHaveContent tells a caller beforehand
 * whether there is more than one video track to offer. onCreateDialog asserts that the selector,
 * its mapped track info and a video renderer all exist, which that check confirms.
 */
package solmerix.target.augmetic.warrior.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import solmerix.target.augmetic.warrior.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector

/**
 * Lists the video tracks of the playing media and applies the chosen one to the track selector.
 */
class TrackSelectionDialog : DialogFragment() {

    /**
     * Set only by createForTrackSelector.
     */
    private var trackSelector: DefaultTrackSelector? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val selector = trackSelector!!
        val mappedTrackInfo = selector.currentMappedTrackInfo!!
        val rendererIndex = videoRendererIndex(mappedTrackInfo)!!
        val groups = mappedTrackInfo.getTrackGroups(rendererIndex)
        // Flattens every group into (group, track) pairs, so one list index maps back to both;
        // groups of sizes 2 and 1 give (0,0), (0,1), (1,0).
        val tracks = (0 until groups.length).flatMap { g -> (0 until groups[g].length).map { g to it } }
        val labels = tracks.map { (g, t) ->
            val format = groups[g].getFormat(t)
            // A format 720 pixels high reads "720p". When the height is unknown or zero, a 2500000
            // bit/s stream reads "2500 kbps".
            if (format.height > 0) "${format.height}p" else "${format.bitrate / 1000} kbps"
        }
        // An existing override preselects its row. indexOfFirst yields -1 when there is no
        // override or it matches no pair, and -1 leaves every row unchecked.
        val override = selector.parameters?.getSelectionOverride(rendererIndex, groups)
        val checked = tracks.indexOfFirst { (g, t) -> override?.groupIndex == g && override.tracks.contains(t) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_video_quality)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                val (group, track) = tracks[which]
                // Starts from the current parameters, or from defaults when there are none, and
                // replaces only this renderer's override for these groups, so the selector's other
                // settings carry over.
                selector.parameters = (selector.parameters ?: DefaultTrackSelector.ParametersBuilder().build())
                    .buildUpon()
                    .setSelectionOverride(rendererIndex, groups, DefaultTrackSelector.SelectionOverride(group, track))
                    .build()
                dialog.dismiss()
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the fragment's own dismissal handling, so the caller is told once the dialog
        // is gone.
        onDismissListener?.onDismiss(dialog)
    }

    companion object {

        /**
         * Index of the first renderer that handles video, or null when none does.
         */
        private fun videoRendererIndex(info: MappingTrackSelector.MappedTrackInfo) =
            (0 until info.rendererCount).firstOrNull { info.getRendererType(it) == C.TRACK_TYPE_VIDEO }

        /**
         * True when the media has more than one video track to choose from.
         */
        fun willHaveContent(trackSelector: DefaultTrackSelector?): Boolean {
            // Returns false when no media is mapped yet or no renderer handles video.
            val info = trackSelector?.currentMappedTrackInfo ?: return false
            val groups = info.getTrackGroups(videoRendererIndex(info) ?: return false)
            // Counts tracks across all of the video renderer's groups: one group of three tracks
            // gives 3 and returns true, while a single track returns false.
            return (0 until groups.length).sumBy { groups[it].length } > 1
        }

        fun createForTrackSelector(
            trackSelector: DefaultTrackSelector?,
            onDismissListener: DialogInterface.OnDismissListener
        ) = TrackSelectionDialog().apply {
            this.trackSelector = trackSelector
            this.onDismissListener = onDismissListener
        }
    }
}
