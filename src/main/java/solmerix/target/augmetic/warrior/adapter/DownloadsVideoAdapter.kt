/*
 * Shows downloaded videos as rows with a name, a thumbnail bitmap and a delete icon. Tapping the
 * name or the thumbnail reports the video's path and name through onVideoClicked, and tapping
 * delete reports the path and row position through onDeleteClicked. The adapter keeps its own
 * mutable copy, mVideoList, made from the constructor list, and both binding and the item count
 * read only that copy. A row disappears only when onItemDeleted is called, which removes it from
 * the copy and renumbers the rows after it.
 */
package solmerix.target.augmetic.warrior.adapter

import aculix.core.extensions.inflate
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.model.DownloadedVideo

class DownloadsVideoAdapter(
    private var videoList: List<DownloadedVideo>,
    private val context: Context,
    var listener: DownloadsVideoAdapterActions
) : RecyclerView.Adapter<DownloadsVideoAdapter.DownloadsVideoViewHolder>() {

    /**
     * A separate ArrayList, so removals here leave videoList untouched, and later changes to
     * videoList are not seen.
     */
    var mVideoList: ArrayList<DownloadedVideo> = ArrayList(videoList)
    private var mListner: DownloadsVideoAdapterActions = listener


    interface DownloadsVideoAdapterActions{

        fun onVideoClicked(
            videoPath: String,
            videoName: String
        )

        /**
         * itemPosition is the position the row had when it was last bound, which is the index
         * onItemDeleted expects.
         */
        fun onDeleteClicked(videoPath: String, itemPosition: Int)

    }





    class DownloadsVideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var videoName : AppCompatTextView
        var videoThumbnail : AppCompatImageView
        var deleteVideo : AppCompatImageView

        init {
            videoName = view.findViewById(R.id.tvNameDownloadsVideoItem)
            videoThumbnail = view.findViewById(R.id.ivThumbnailDownloadsVideoItem)
            deleteVideo = view.findViewById(R.id.ivDeleteDownloadsVideoItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadsVideoViewHolder {
        val itemView = parent.inflate(R.layout.item_downloads_video)
        return DownloadsVideoViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DownloadsVideoViewHolder, position: Int) {
        // Reads from mVideoList, not videoList, so rows already removed by onItemDeleted are
        // skipped.
        val video = mVideoList[position]

        // initializing the name and thumbnail
        holder.videoName.text = video.name
        holder.videoThumbnail.setImageBitmap(video.thumbnail)

        // listeners for video opening it under player
        holder.videoName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListner.onVideoClicked(video.path, video.name)
            }
        })
        holder.videoThumbnail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListner.onVideoClicked(video.path, video.name)
            }
        })

        // listener for deleting the item
        holder.deleteVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Position is captured at bind time; it stays correct only because onItemDeleted
                // rebinds every row after the removed one.
                mListner.onDeleteClicked(video.path, position)
            }
        })

    }

    override fun getItemCount(): Int = mVideoList.size

    /**
     * Position must be within 0 until mVideoList.size, or removeAt throws
     * IndexOutOfBoundsException. Example with 5 rows and position 2: the entry is removed, leaving
     * 4, then notifyItemRangeChanged(2, 4) rebinds rows from index 2, so the former row 3 now
     * reports 2.
     */
    fun onItemDeleted(position: Int) {
        // The list is changed before notifying, so the counts RecyclerView reads back already
        // match the new size.
        mVideoList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, mVideoList.size)	// rebinding the remaining items so their positions stay current
    }

}
