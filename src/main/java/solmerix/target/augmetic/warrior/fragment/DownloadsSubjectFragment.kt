/*
 * Lists the subject folders downloaded for offline viewing and lets the user open one, but only
 * for premium users; other users get a dialog that leads to the profile screen or back out.
 * Loading scans the app's video directory on the IO dispatcher. Each non-empty folder whose name
 * matches a known subject becomes one entry in subjectsList. setupRecyclerView then hides the
 * progress bar, shows the list or an empty state, and wires the adapter. subjectsList is shared
 * state: it must be filled by loadSubjects before setupRecyclerView reads it, and the coroutine
 * keeps that order.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeVisible
import aculix.core.extensions.toast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.adapter.DownloadsSubjectAdapter
import solmerix.target.augmetic.warrior.model.DownloadedSubject
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.Constants

import com.afollestad.materialdialogs.MaterialDialog

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Also serves as the adapter's click callback, so the adapter is built with this fragment as its
 * actions listener.
 */
class DownloadsSubjectFragment : BaseFragment(),
    DownloadsSubjectAdapter.DownloadsSubjectAdapterActions {

    /**
     * Replaced with a fresh list on each load and filled off the main thread. For non-premium
     * users it is never assigned, so any read in that case throws
     * UninitializedPropertyAccessException.
     */
    lateinit var subjectsList: ArrayList<DownloadedSubject>
    /**
     * A new adapter is created on every setupRecyclerView call, over whatever subjectsList holds
     * at that moment.
     */
    lateinit var downloadsSubjectAdapter: DownloadsSubjectAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_downloads_subject, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The premium check runs here, after the view exists, because both branches touch views or
     * navigation; loadSubjects calls requireView().
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (UserPref.isPremiumUser) {
            loadSubjects()
        } else {
            showPremiumPlanInfoDialog()
        }
    }

    /**
     * cancelable(false) leaves the user only the two buttons. Buy shows a how-to-buy toast and
     * opens the profile screen; Later pops this fragment off the back stack.
     */
    private fun showPremiumPlanInfoDialog() {
        MaterialDialog(context!!).show {
            icon(R.drawable.ic_twbm)
            title(R.string.dialog_premium_plan_info_title)
            message(R.string.dialog_premium_plan_info_message)
            positiveButton(R.string.btn_buy) {
                context.toast(getString(R.string.text_how_to_buy_note))
                findNavController().navigate(R.id.action_studyMaterialFragment_to_profileFragment)
            }
            negativeButton(R.string.btn_later) {
                this.dismiss()
                findNavController().popBackStack()
            }
        }.cancelable(false)
    }

    /**
     * The received name is passed unchanged as the safe-args argument to the downloaded-videos
     * screen.
     */
    override fun onSubjectClicked(subjectName: String) {
        findNavController().navigate(DownloadsSubjectFragmentDirections
            .actionDownloadsFragmentToDownloadsVideoFragment(subjectName))
    }

    /**
     * Shows the progress bar first; the list is hidden until the coroutine finishes.
     * lifecycleScope cancels the work if the fragment is destroyed mid-scan.
     */
    private fun loadSubjects() {
        requireView().findViewById<ProgressBar>(R.id.pbDownloadsSubject).makeVisible()
        lifecycleScope.launch {
            // The directory walk runs on IO, and setupRecyclerView runs only after it has
            // completed, back on the main dispatcher.
            val asyncLoad = withContext(Dispatchers.IO) {
                async<Unit> {

                    subjectsList = ArrayList()
                    // Every non-empty folder inside the downloads folder is one subject
                    val filePath = File(context?.filesDir, Constants.DIR_VIDEO)
                    // listFiles returns null when the directory is missing or unreadable. The let
                    // below then skips the loop, the list stays empty, and the empty state is
                    // shown.
                    val listFiles = filePath.listFiles()

                    listFiles?.let { listSubjects ->
                        listSubjects.forEach { file ->
                            if (file.isDirectory && file.listFiles().isNotEmpty()) {
                                // Translates the on-disk folder name into its display name using
                                // paired string resources. A folder name matching none of them
                                // yields null.
                                val subjectAppName = when (file.name) {
                                    getString(R.string.subject_db_bharat_no_itihaas) -> getString(R.string.subject_app_bharat_no_itihaas)
                                    getString(R.string.subject_db_gujarat_no_itihaas) -> getString(R.string.subject_app_gujarat_no_itihaas)
                                    getString(R.string.subject_db_sanskritik_varso) -> getString(R.string.subject_app_sanskritik_varso)
                                    getString(R.string.subject_db_gujarati_vyakaran) -> getString(R.string.subject_app_gujarati_vyakaran)
                                    getString(R.string.subject_db_english_grammar) -> getString(R.string.subject_app_english_grammar)
                                    getString(R.string.subject_db_bandharan) -> getString(R.string.subject_app_bandharan)
                                    getString(R.string.subject_db_panchayati_raj) -> getString(R.string.subject_app_panchayati_raj)
                                    getString(R.string.subject_db_bharat_bhugol) -> getString(R.string.subject_app_bharat_bhugol)
                                    getString(R.string.subject_db_gujarat_bhugol) -> getString(R.string.subject_app_gujarat_bhugol)
                                    getString(R.string.subject_db_paryavaran) -> getString(R.string.subject_app_paryavaran)
                                    getString(R.string.subject_db_ganit_taral_sir) -> getString(R.string.subject_app_ganit_taral_sir)
                                    getString(R.string.subject_db_ganit_akshat_sir) -> getString(R.string.subject_app_ganit_akshat_sir)
                                    getString(R.string.subject_db_tarkik_kasoti) -> getString(R.string.subject_app_tarkik_kasoti)
                                    getString(R.string.subject_db_computer) -> getString(R.string.subject_app_computer)
                                    getString(R.string.subject_db_jaher_vahivat) -> getString(R.string.subject_app_jaher_vahivat)
                                    getString(R.string.subject_db_vartman_pravah) -> getString(R.string.subject_app_vartman_pravah)
                                    getString(R.string.subject_db_kaydo) -> getString(R.string.subject_app_kaydo)
                                    getString(R.string.subject_db_vigyaan) -> getString(R.string.subject_app_vigyaan)
                                    getString(R.string.subject_db_sahitya) -> getString(R.string.subject_app_sahitya)
                                    else -> null
                                }

                                // For an unrecognised folder, the !! throws, the exception is
                                // caught, and that folder is skipped. The count is the folder's
                                // entry total, so a subject folder holding 3 videos gives 3.
                                try {
                                    val downloadedSubject = DownloadedSubject(
                                        subjectAppName!!,
                                        file.name, file.listFiles().size
                                    )
                                    subjectsList.add(downloadedSubject)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }.await()
            setupRecyclerView(asyncLoad)
        }
    }

    /**
     * Hides the spinner before deciding between the empty state and the list. The layout manager
     * and adapter are set on the same RecyclerView.
     */
    private fun setupRecyclerView(await: Unit) {
        requireView().findViewById<ProgressBar>(R.id.pbDownloadsSubject).makeGone()
        showEmptyState(subjectsList.isEmpty())
        downloadsSubjectAdapter = DownloadsSubjectAdapter(subjectsList, context!!, this)
        requireView().findViewById<RecyclerView>(R.id.rvDownloadsSubject).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvDownloadsSubject).adapter = downloadsSubjectAdapter
    }

    /**
     * A ConstraintLayout Group toggles every view it references together, so the empty-state
     * message and image appear or hide as one.
     */
    private fun showEmptyState(empty: Boolean) {
        if (empty) {
            requireView().findViewById<Group>(R.id.groupEmptyStateDownloadsSubject).makeVisible()
        } else {
            requireView().findViewById<Group>(R.id.groupEmptyStateDownloadsSubject).makeGone()
        }
    }
}
