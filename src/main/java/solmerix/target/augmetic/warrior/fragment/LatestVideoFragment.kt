/*
 * Shows the latest-videos list from a Firestore collection: premium users get a paged,
 * newest-first feed, while free users get a capped list plus a dialog that leads to the profile
 * screen. Both adapters bind the same row holder, play a video when its thumbnail is tapped, and
 * on a download tap store the video and ask the view model for download URLs. The view model's
 * LiveData then drives a blocking progress dialog and, on success, a quality picker that passes
 * the chosen URL to FileDownloadService.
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
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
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
import solmerix.target.augmetic.warrior.viewmodel.LatestVideoViewModel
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

class LatestVideoFragment : BaseFragment() {

    /**
     * Resolved lazily through Koin on first access, so the download observer and the click
     * listeners share one view model instance.
     */
    private val viewModel: LatestVideoViewModel by viewModel()
    /**
     * Assigned only in the Loading branch, so a Success or Error state must always follow a
     * Loading state; otherwise dismissing this lateinit dialog throws.
     */
    private lateinit var fetchDownloadLinksDialog: MaterialDialog
    /**
     * Holds the last tapped video; the quality picker reads its name and subject_name when a
     * choice is made, so a later tap replaces what gets downloaded.
     */
    private lateinit var videoToBeDownloaded: Video


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_latest_video, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupObservables()
        // The premium flag is read once per view creation, so a change in plan shows only after
        // the view is rebuilt.
        if (UserPref.isPremiumUser) fetchLatestVideos()
        else {
            fetchLatestVideosForFreeUser()
            showPremiumPlanInfoDialog()
        }
    }


    private fun setupObservables() {
        // Bound to viewLifecycleOwner so the observer goes away with the view and is not added
        // twice when the view is recreated.
        viewModel.downloadUrlsLiveData.observe(viewLifecycleOwner, Observer {
            when (it) {
                is State.Loading -> {
                    // A new dialog is built for every Loading state; noAutoDismiss and no
                    // outside-touch cancel keep it open until the Success or Error branch
                    // dismisses it.
                    fetchDownloadLinksDialog = MaterialDialog(context!!).message(R.string.text_fetch_download_links).apply {
                        setCanceledOnTouchOutside(false)
                        noAutoDismiss()
                        show()
                    }
                }
                is State.Success -> {
                    fetchDownloadLinksDialog.dismiss()
                    // The outer data is the state payload and the inner data is the URL set; when
                    // that set is null, an error toast is shown instead of the picker.
                    it.data.data?.let { data -> showDownloadDialog(data) } ?: context?.toast(getString(R.string.error_no_download_links))
                }
                is State.Error -> {
                    fetchDownloadLinksDialog.dismiss()
                    context?.toast(getString(R.string.error_fetch_download_links))
                }
            }
        })
    }


    private fun fetchLatestVideos() {
        // Descending timestamp order puts the newest documents first for the paged premium feed.
        val query: Query = FirebaseFirestore.getInstance().collection(FirebaseReferences.COLLECTION_LATEST_VIDEOS)
            .orderBy(FirebaseReferences.FIELD_TIMESTAMP, Query.Direction.DESCENDING)
        // Placeholders are off, so the list grows page by page as items load; page size and
        // prefetch distance come from Constants.
        val config: PagedList.Config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(Constants.PAGING_PREFETCH_DISTANCE)
            .setPageSize(Constants.PAGING_INITIAL_PAGE_SIZE)
            .build()
        // The lifecycle owner lets the paging adapter start and stop its Firestore loading along
        // with the fragment's view.
        val options: FirestorePagingOptions<Video> = FirestorePagingOptions.Builder<Video>()
            .setLifecycleOwner(viewLifecycleOwner)
            .setQuery(query, config, Video::class.java)
            .build()
        val latestVideoAdapter = object : FirestorePagingAdapter<Video, LatestVideoViewHolder>(options) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestVideoViewHolder {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_latest_video, parent, false)
                return LatestVideoViewHolder(view)
            }

            // The progress bar is shown only for the first page; LOADING_MORE falls through to the
            // else branch, so later pages load without it.
            override fun onLoadingStateChanged(state: LoadingState) {
                when (state) {
                    LoadingState.LOADING_INITIAL -> requireView().findViewById<ProgressBar>(R.id.pbLatestVideo).makeVisible()
                    LoadingState.LOADED -> requireView().findViewById<ProgressBar>(R.id.pbLatestVideo).makeGone()
                    LoadingState.ERROR -> requireView().findViewById<ProgressBar>(R.id.pbLatestVideo).makeGone()
                    LoadingState.FINISHED -> requireView().findViewById<ProgressBar>(R.id.pbLatestVideo).makeGone()
                    else -> {
                        // Do nothing
                    }
                }
            }

            override fun onBindViewHolder(holder: LatestVideoViewHolder, position: Int, video: Video) {
                holder.videoThumbnail.loadUrl(video.thumbnail)
                holder.videoName.text = video.name
                holder.videoThumbnail.setOnClickListener {
                    playVideo(video.stream_url)
                }
                holder.btnDownloadVideo.setOnClickListener {
                    videoToBeDownloaded = video
                    // The !! requires a video with vimeo data and an id; if either is null, the
                    // tap throws before any request is made.
                    viewModel.getDownloadUrls(video.vimeo?.vimeoId!!)
                }
            }
        }

        // The premium and free paths set the same RecyclerView, so only the adapter for the
        // current plan is ever attached.
        requireView().findViewById<RecyclerView>(R.id.rvLatestVideo).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvLatestVideo).adapter = latestVideoAdapter
    }


    private fun fetchLatestVideosForFreeUser() {
        // Ascending order with a limit means free users get the first FREE_USER_VIDEO_COUNT_LATEST
        // documents by earliest timestamp.
        val query = FirebaseFirestore.getInstance().collection(FirebaseReferences.COLLECTION_LATEST_VIDEOS)
            .orderBy(FirebaseReferences.FIELD_TIMESTAMP)
            .limit(Constants.FREE_USER_VIDEO_COUNT_LATEST)
        // A plain, unpaged recycler adapter; it has no loading-state hook, so this path never
        // changes the progress bar.
        val options = FirestoreRecyclerOptions.Builder<Video>().setQuery(query, Video::class.java)
            .setLifecycleOwner(viewLifecycleOwner)
            .build()
        val latestFreeVideoAdapter = object : FirestoreRecyclerAdapter<Video, LatestVideoViewHolder>(options) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestVideoViewHolder {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_latest_video, parent, false)
                return LatestVideoViewHolder(view)
            }

            // Same binding as the premium adapter: the thumbnail tap plays stream_url and the
            // download tap fetches URLs by vimeo id.
            override fun onBindViewHolder(holder: LatestVideoViewHolder, position: Int, video: Video) {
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

        requireView().findViewById<RecyclerView>(R.id.rvLatestVideo).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvLatestVideo).adapter = latestFreeVideoAdapter
    }


    /**
     * Labels are added in a fixed order and only for non-null URLs. For example, if only
     * fourEightyP and tenEightyP exist, the list is [medium, maximum].
     */
    private fun showDownloadDialog(data: VimeoDownloadUrl.Data) {
        val qualities = ArrayList<String>()
        if (data.threeSixtyP != null) qualities.add(getString(R.string.text_video_low_quality))
        if (data.fourEightyP != null) qualities.add(getString(R.string.text_video_medium_quality))
        if (data.sevenTwentyP != null) qualities.add(getString(R.string.text_video_high_quality))
        if (data.tenEightyP != null) qualities.add(getString(R.string.text_video_maximum_quality))

        MaterialDialog(context!!).show {
            title(R.string.dialog_download_video_title)
            // The chosen text is matched back against the same string resources, so each !! below
            // runs only for a label that was added because its URL was non-null.
            listItemsSingleChoice(items = qualities) { dialog, _, text ->
                when (text) {
                    getString(R.string.text_video_low_quality) -> FileDownloadService.startService(dialog.context, videoToBeDownloaded.name, data.threeSixtyP!!, videoToBeDownloaded.subject_name)
                    getString(R.string.text_video_medium_quality) -> FileDownloadService.startService(dialog.context, videoToBeDownloaded.name, data.fourEightyP!!, videoToBeDownloaded.subject_name)
                    getString(R.string.text_video_high_quality) -> FileDownloadService.startService(dialog.context, videoToBeDownloaded.name, data.sevenTwentyP!!, videoToBeDownloaded.subject_name)
                    getString(R.string.text_video_maximum_quality) -> FileDownloadService.startService(dialog.context, videoToBeDownloaded.name, data.tenEightyP!!, videoToBeDownloaded.subject_name)
                }
            }
            positiveButton(R.string.btn_download)
            // Cancel only closes the dialog; no download is started.
            negativeButton(R.string.btn_cancel) { dismiss() }
        }
    }

    /**
     * Looks up each row's views once when the holder is created, so binding only sets content and
     * listeners.
     */
    inner class LatestVideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var constraintLayout = view.findViewById<ConstraintLayout>(R.id.clLatestVideoItem)
        var videoThumbnail = view.findViewById<AppCompatImageView>(R.id.ivThumbnailLatestVideoItem)
        var videoName = view.findViewById<AppCompatTextView>(R.id.tvNameLatestVideoItem)
        var btnDownloadVideo = view.findViewById<AppCompatImageView>(R.id.ivDownloadLatestVideoItem)
    }


    /**
     * Passes the possibly null stream URL and the possibly null context straight to
     * PlayerActivity.
     */
    internal fun playVideo(streamUrl: String?) {
        PlayerActivity.startActivity(context, streamUrl)
    }


    /**
     * Shown to free users on each view creation. Buy shows a note toast and then navigates to the
     * profile screen; Later just closes the dialog.
     */
    private fun showPremiumPlanInfoDialog() {
        MaterialDialog(context!!).show {
            icon(R.drawable.ic_twbm)
            title(R.string.dialog_premium_plan_info_title)
            message(R.string.dialog_premium_plan_info_message)
            positiveButton(R.string.btn_buy) {
                context.toast(getString(R.string.text_how_to_buy_note))
                findNavController().navigate(R.id.action_latestVideoFragment_to_profileFragment)
            }
            negativeButton(R.string.btn_later) { dismiss() }
        }
    }
}
