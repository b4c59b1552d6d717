/*
 * Fills a RecyclerView with downloaded subjects, one card per entry, showing the subject's display
 * name and its video count, and reports a tap on a card to the host through
 * DownloadsSubjectAdapterActions. onCreateViewHolder inflates the item layout, and the holder
 * looks up its three views once. onBindViewHolder then fills them from the list entry at the given
 * position and attaches a fresh click listener. The adapter only reads the list it was given and
 * offers no method to replace it.
 */
package solmerix.target.augmetic.warrior.adapter

import aculix.core.extensions.inflate
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.model.DownloadedSubject
import com.google.android.material.card.MaterialCardView

class DownloadsSubjectAdapter(
    private var subjectList: List<DownloadedSubject>,
    private val context: Context,
    var listener: DownloadsSubjectAdapterActions
) : RecyclerView.Adapter<DownloadsSubjectAdapter.DownloadsSubjectViewHolder>() {

    /**
     * Copied from listener once, at construction; binds read this copy, so assigning a new value
     * to listener later does not change where card taps are sent.
     */
    private var mListner: DownloadsSubjectAdapterActions = listener

    interface DownloadsSubjectAdapterActions{

        /**
         * Receives the subject's subjectDbName, not the subjectAppName shown on the card.
         */
        fun onSubjectClicked(
            subjectName: String
        )

    }

    class DownloadsSubjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var subjectName : AppCompatTextView
        var cardView : MaterialCardView
        var videoCount : AppCompatTextView

        init {
            subjectName = view.findViewById(R.id.nameDownloadsSubjectItem)
            cardView = view.findViewById(R.id.cvDownloadsSubjectItem)
            videoCount = view.findViewById(R.id.videoCountDownloadsSubjectItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadsSubjectViewHolder {
        val itemView = parent.inflate(R.layout.item_downloads_subject)
        return DownloadsSubjectViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DownloadsSubjectViewHolder, position: Int) {

        // The count label uses the plural only when numberOfVideos is above 1, so 3 gives "3
        // Videos" while 1 gives "1 Video" and 0 gives "0 Video".
        val subject = subjectList[position]

        // initializing name of the subject
        holder.subjectName.text = subject.subjectAppName

        // initializing number of videos in the subject
        holder.videoCount.text =
            if (subject.numberOfVideos > 1)
                "${subject.numberOfVideos} Videos"
            else
                "${subject.numberOfVideos} Video"

        // listener for each subject of the subjects
        holder.cardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The subject is captured at bind time, and a recycled holder gets a new listener
                // on every bind, so a tap always reports the entry shown now.
                mListner.onSubjectClicked(subject.subjectDbName)
            }
        })

    }

    override fun getItemCount(): Int = subjectList.size

}
