/*
 * Lists a subject's videos from Firestore in a RecyclerView and lets the user stream or download
 * each one. onViewCreated registers the download-link observer first, then builds one of two
 * adapters: premium users get a paged, newest-first query, and other users get a single query
 * capped at the free count, oldest first. Both adapters bind rows the same way. Tapping a
 * thumbnail opens the player with the stream URL. Tapping download stores the video in
 * videoToBeDownloaded and asks the view model for its download URLs. The observer then shows a
 * progress dialog, offers the available qualities, and starts the download service for the one
 * chosen.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.loadUrl
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeVisible
import aculix.core.extensions.toast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.activity.PlayerActivity
import solmerix.target.augmetic.warrior.model.Video
import solmerix.target.augmetic.warrior.model.VimeoDownloadUrl
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.Constants
import solmerix.target.augmetic.warrior.utils.FileDownloadService
import solmerix.target.augmetic.warrior.utils.FirebaseReferences
import solmerix.target.augmetic.warrior.utils.State
import solmerix.target.augmetic.warrior.viewmodel.SubjectVideosViewModel

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.ArrayList

class SubjectVideosFragment : BaseFragment() {

    /**
     * Supplies subjectDbName, the document id under the subjects collection whose videos
     * subcollection both queries read.
     */
    private val args: SubjectVideosFragmentArgs by navArgs()
    private val viewModel: SubjectVideosViewModel by viewModel()
    /**
     * Created anew on every Loading state; the Success and Error branches dismiss it, so they
     * depend on a Loading state having arrived first, since an uninitialized lateinit access
     * throws.
     */
    private lateinit var fetchDownloadLinksDialog: MaterialDialog
    /**
     * Set by a row's download click just before getDownloadUrls is called; showDownloadDialog
     * later reads its name and subject_name, so it always describes the most recently tapped row.
     */
    private lateinit var videoToBeDownloaded: Video

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subject_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupObservables()

        // The premium flag is read once per view creation, so a change in status only takes effect
        // when the view is rebuilt.
        if (UserPref.isPremiumUser) {
            fetchVideos()
        } else {
            fetchVideosForFreeUser()
        }

    }

    private fun setupObservables() {
        // Observing with viewLifecycleOwner removes this observer when the view is destroyed, so
        // it cannot touch a dialog or views that no longer exist.
        viewModel.downloadUrlsLiveData.observe(viewLifecycleOwner, Observer { state ->
            when (state) {
                is State.Loading -> {
                    fetchDownloadLinksDialog = MaterialDialog(context!!)
                    fetchDownloadLinksDialog.message(R.string.text_fetch_download_links)
                    fetchDownloadLinksDialog.setCanceledOnTouchOutside(false)
                    fetchDownloadLinksDialog.noAutoDismiss()
                    fetchDownloadLinksDialog.show()
                }
                is State.Success -> {
                    fetchDownloadLinksDialog.dismiss()
                    // The inner data holds one URL per quality; when it is null no dialog is shown
                    // and the user gets a toast instead.
                    val data = state.data.data
                    data?.let { showDownloadDialog(it) } ?: context?.toast(getString(R.string.error_no_download_links))
                }
                is State.Error -> {
                    fetchDownloadLinksDialog.dismiss()
                    context?.toast(getString(R.string.error_fetch_download_links))
                }
            }
        })
    }

    /**
     * Premium path: pages through every video of the subject, newest timestamp first.
     */
    private fun fetchVideos() {
        val query =
            FirebaseFirestore.getInstance().collection(FirebaseReferences.COLLECTION_SUBJECTS)
                .document(args.subjectDbName).collection(FirebaseReferences.COLLECTION_VIDEOS)
                .orderBy(FirebaseReferences.FIELD_TIMESTAMP, Query.Direction.DESCENDING)
        // Placeholders are off, so itemCount counts only loaded items, which the FINISHED branch
        // relies on for its empty check.
        val config = PagedList.Config.Builder().setEnablePlaceholders(false)
            .setPrefetchDistance(Constants.PAGING_PREFETCH_DISTANCE)
            .setPageSize(Constants.PAGING_INITIAL_PAGE_SIZE)
            .build()
        // Tied to the view's lifecycle, so the adapter starts and stops loading with it.
        val options = FirestorePagingOptions.Builder<Video>()
            .setLifecycleOwner(viewLifecycleOwner)
            .setQuery(query, config, Video::class.java)
            .build()
        val adapter = object : FirestorePagingAdapter<Video, SubjectVideosViewHolder>(options) {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): SubjectVideosViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.item_subject_videos, parent, false)

                return SubjectVideosViewHolder(view)
            }

            // Drives the progress bar from the paging state; LOADING_MORE leaves it as it is, so
            // only the first load shows the spinner.
            override fun onLoadingStateChanged(state: LoadingState) {
                when (state) {
                    LoadingState.LOADING_INITIAL -> {
                        val pbSubjectVideos = view!!.findViewById<ProgressBar>(R.id.pbSubjectVideos)
                        pbSubjectVideos.makeVisible()
                    }
                    LoadingState.LOADING_MORE -> {
                    }
                    LoadingState.LOADED -> {
                        val pbSubjectVideos = view!!.findViewById<ProgressBar>(R.id.pbSubjectVideos)
                        pbSubjectVideos.makeGone()
                    }
                    LoadingState.ERROR -> {
                        val pbSubjectVideos = view!!.findViewById<ProgressBar>(R.id.pbSubjectVideos)
                        pbSubjectVideos.makeGone()
                    }
                    LoadingState.FINISHED -> {
                        val pbSubjectVideos = view!!.findViewById<ProgressBar>(R.id.pbSubjectVideos)
                        pbSubjectVideos.makeGone()
                        // FINISHED means no further pages exist; if not even one item loaded, the
                        // empty-state group is shown. LOADED and ERROR hide the spinner but never
                        // change the empty state.
                        showEmptyState(itemCount < 1)
                    }
                }
            }

            override fun onBindViewHolder(
                holder: SubjectVideosViewHolder,
                position: Int,
                video: Video
            ) {
                holder.videoThumbnail.loadUrl(video.thumbnail)
                holder.videoName.text = video.name
                holder.videoThumbnail.setOnClickListener {
                    playVideo(video.stream_url)
                }
                holder.btnDownloadVideo.setOnClickListener {
                    videoToBeDownloaded = video
                    // Expects every video to carry vimeo data with an id; a video whose vimeo
                    // field is null throws here.
                    viewModel.getDownloadUrls(video.vimeo?.vimeoId!!)
                }
            }
        }
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.rvSubjectVideos)
        recyclerView.layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.rvSubjectVideos).adapter = adapter
    }

    /**
     * Free path: ascending timestamp plus the limit yields the oldest FREE_USER_VIDEO_COUNT
     * videos, delivered in one non-paged snapshot with no progress or empty-state handling.
     */
    private fun fetchVideosForFreeUser() {
        val query =
            FirebaseFirestore.getInstance().collection(FirebaseReferences.COLLECTION_SUBJECTS)
                .document(args.subjectDbName).collection(FirebaseReferences.COLLECTION_VIDEOS)
                .orderBy(FirebaseReferences.FIELD_TIMESTAMP).limit(Constants.FREE_USER_VIDEO_COUNT)
        // Binding to viewLifecycleOwner makes the adapter start listening when the view starts and
        // stop when it stops.
        val options: FirestoreRecyclerOptions<Video> =
            FirestoreRecyclerOptions.Builder<Video>()
                .setQuery(query, Video::class.java)
                .setLifecycleOwner(viewLifecycleOwner)
                .build()
        val adapter = object :
            FirestoreRecyclerAdapter<Video, SubjectVideosViewHolder>(options) {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): SubjectVideosViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.item_subject_videos, parent, false)

                return SubjectVideosViewHolder(view)
            }

            override fun onBindViewHolder(
                holder: SubjectVideosViewHolder,
                position: Int,
                video: Video
            ) {
                holder.videoThumbnail.loadUrl(video.thumbnail)
                holder.videoName.text = video.name
                holder.videoThumbnail.setOnClickListener {
                    playVideo(video.stream_url)
                }
                holder.btnDownloadVideo.setOnClickListener {
                    videoToBeDownloaded = video
                    viewModel.getDownloadUrls(video.vimeo?.vimeoId!!)
                }
            }
        }
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.rvSubjectVideos)
        recyclerView.layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.rvSubjectVideos).adapter = adapter
    }

    /**
     * Lists a label only for qualities whose URL is non-null, in order from low to maximum. For
     * example, if only 480p and 1080p exist, the list is [medium, maximum], so index 1 means
     * maximum. That is why the callback matches on the label text rather than the index.
     */
    private fun showDownloadDialog(downloadUrlsData: VimeoDownloadUrl.Data) {
        val list = ArrayList<String>()
        if (downloadUrlsData.threeSixtyP != null) list.add(getString(R.string.text_video_low_quality))
        if (downloadUrlsData.fourEightyP != null) list.add(getString(R.string.text_video_medium_quality))
        if (downloadUrlsData.sevenTwentyP != null) list.add(getString(R.string.text_video_high_quality))
        if (downloadUrlsData.tenEightyP != null) list.add(getString(R.string.text_video_maximum_quality))

        val dialog = MaterialDialog(context!!)
        dialog.title(R.string.dialog_download_video_title)
        // Each label was added only when its URL was non-null, so the branch that matches the
        // chosen text reads a present URL before handing it, with the video and subject names, to
        // the download service.
        dialog.listItemsSingleChoice(
            items = list
        ) { dialog, index, text ->
            when (text) {
                getString(R.string.text_video_low_quality) -> {
                    FileDownloadService.startService(
                        dialog.context,
                        videoToBeDownloaded.name,
                        downloadUrlsData.threeSixtyP!!,
                        videoToBeDownloaded.subject_name
                    )
                }
                getString(R.string.text_video_medium_quality) -> {
                    FileDownloadService.startService(
                        dialog.context,
                        videoToBeDownloaded.name,
                        downloadUrlsData.fourEightyP!!,
                        videoToBeDownloaded.subject_name
                    )
                }
                getString(R.string.text_video_high_quality) -> {
                    FileDownloadService.startService(
                        dialog.context,
                        videoToBeDownloaded.name,
                        downloadUrlsData.sevenTwentyP!!,
                        videoToBeDownloaded.subject_name
                    )
                }
                getString(R.string.text_video_maximum_quality) -> {
                    FileDownloadService.startService(
                        dialog.context,
                        videoToBeDownloaded.name,
                        downloadUrlsData.tenEightyP!!,
                        videoToBeDownloaded.subject_name
                    )
                }
            }
        }
        dialog.positiveButton(R.string.btn_download)
        dialog.negativeButton(R.string.btn_cancel) { it.dismiss() }
        dialog.show()
    }

    /**
     * Hands the stream URL to PlayerActivity, which does the actual playback.
     */
    private fun playVideo(streamUrl: String) {
        PlayerActivity.startActivity(context, streamUrl)
    }

    /**
     * True shows the Group that holds the empty-state views; false hides it.
     */
    private fun showEmptyState(state: Boolean) {
        if (state)
            view!!.findViewById<Group>(R.id.groupEmptySubjectVideos).makeVisible()
        else
            view!!.findViewById<Group>(R.id.groupEmptySubjectVideos).makeGone()
    }

    /**
     * Looks up each child view once when a row is created, so onBindViewHolder in both adapters
     * only sets data and click listeners; constraintLayout is not read by either adapter.
     */
    inner class SubjectVideosViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var constraintLayout = itemView.findViewById<ConstraintLayout>(R.id.clSubjectVideosItem)
        var videoThumbnail =
            itemView.findViewById<AppCompatImageView>(R.id.ivThumbnailSubjectVideosItem)
        var videoName = itemView.findViewById<AppCompatTextView>(R.id.tvNameSubjectVideosItem)
        var btnDownloadVideo =
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadSubjectVideosItem)
    }

}
