/*
 * Lists the video files saved under one subject's folder in the app's private files directory and
 * lets the user play or delete them. The subject name arrives as a navigation argument. The folder
 * is then scanned off the main thread, and each file becomes a DownloadedVideo with a thumbnail.
 * The resulting list feeds a RecyclerView adapter, which calls back here to open PlayerActivity or
 * to confirm and perform a deletion.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.createThumbnailFromPath
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeVisible
import aculix.core.extensions.toast

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.activity.PlayerActivity
import solmerix.target.augmetic.warrior.adapter.DownloadsVideoAdapter
import solmerix.target.augmetic.warrior.model.DownloadedVideo
import solmerix.target.augmetic.warrior.utils.Constants

import com.afollestad.materialdialogs.MaterialDialog

import java.io.File

import kotlinx.android.synthetic.main.fragment_downloads_video.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Shows Downloaded Videos.
 * @see R.layout.fragment_downloads_video
 */

class DownloadsVideoFragment : BaseFragment(),
    DownloadsVideoAdapter.DownloadsVideoAdapterActions {

    /**
     * Assigned only in setupRecyclerView, so the delete callback depends on the scan having
     * finished first.
     */
    private lateinit var downloadsVideoAdapter: DownloadsVideoAdapter
    /**
     * Replaced with a fresh list on each scan and then handed to the adapter when the RecyclerView
     * is set up.
     */
    private lateinit var videoList: ArrayList<DownloadedVideo>

    /**
     * subjectName names the folder under the video directory whose files are listed.
     */
    val args: DownloadsVideoFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloads_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs the folder scan each time the activity is created for this fragment, so the list is
        // rebuilt from disk.
        getVideoList()
    }

    /**
     * Starts [PlayerActivity] displaying clicked video.
     * @param videoPath - [String] absolute path of video.
     * @param videoName - [String] name of video.
     */

    override fun onVideoClicked(videoPath: String, videoName: String) {
        // Turns the absolute path into a file URI string, which is the form passed to
        // PlayerActivity.
        val videoUri = Uri.fromFile(File(videoPath))
        Timber.e("$videoUri")
        PlayerActivity.startActivity(context, videoUri.toString())
    }

    /**
     * Shows a dialog which asks user for confirmation of deletion of video.
     * @param videoPath - [String] absolute path of video.
     */

    override fun onDeleteClicked(videoPath: String, itemPosition: Int) {
        MaterialDialog(context!!).show {
            message(res = R.string.dialog_delete_video_message)
            negativeButton(res = R.string.btn_no) { dismiss() }
            positiveButton(res = R.string.btn_yes) {
                //Successful if file deleted
                if (File(videoPath).delete()) {
                    downloadsVideoAdapter.onItemDeleted(itemPosition)
                } else context.toast(getString(R.string.error_delete_video))
            }
        }
    }

    /**
     * Gathers all files from the subject's folder in the private files directory.
     */

    private fun getVideoList() {
        // The progress bar stays visible until setupRecyclerView hides it after the scan.
        pbDownloadsVideo.makeVisible()
        lifecycleScope.launch {
            // File listing and thumbnail creation run on the IO dispatcher. The awaited result
            // comes back to lifecycleScope's main dispatcher for the view work.
            withContext(Dispatchers.IO) {
                async<Unit> {
                    videoList = ArrayList()

                    val warriorPrivateDirectory =
                        File(context?.filesDir, "${Constants.DIR_VIDEO}/${args.subjectName}")

                    // listFiles returns null if the folder is missing or unreadable, and the list
                    // then stays empty. A folder with three files yields three entries, in listing
                    // order.
                    warriorPrivateDirectory.listFiles()?.let {
                        for (file in it) {
                            val name = file.name
                            val thumbnail =
                                file.absolutePath.createThumbnailFromPath(context!!, MediaStore.Video.Thumbnails.MINI_KIND)
                            val path =
                                file.absolutePath
                            val video = DownloadedVideo(name, thumbnail, path)
                            videoList.add(video)
                        }
                    }
                }
            }.await().apply {
                // The awaited job yields Unit; only its side effect of filling videoList matters
                // here.
                setupRecyclerView(this)
            }
        }
    }

    fun setupRecyclerView(await: Unit) {
        pbDownloadsVideo.makeGone()
        // The adapter receives the filled videoList, and this fragment is its target for play and
        // delete callbacks.
        downloadsVideoAdapter = DownloadsVideoAdapter(videoList, context!!, this)
        rvDownloadsVideo.layoutManager = LinearLayoutManager(context)
        rvDownloadsVideo.adapter = downloadsVideoAdapter
    }

}
