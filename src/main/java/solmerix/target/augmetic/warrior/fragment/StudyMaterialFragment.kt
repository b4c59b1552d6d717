/*
 * Shows a grid of study subjects to premium users and sends each tap to a PDF screen.
 * onActivityCreated checks UserPref.isPremiumUser: premium users get a two-column RecyclerView
 * built from a fixed list, and everyone else gets a dialog that can't be cancelled and either
 * leads to the profile screen or leaves this screen. Taps come back through
 * onStudyMaterialClicked, which matches the tapped display name against string resources. History
 * and geography open a chooser of sub-subjects, and every other subject goes straight to the PDF
 * destination with its display name and db name.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.toast
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.adapter.StudyMaterialAdapter
import solmerix.target.augmetic.warrior.model.StudyMaterial
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import kotlinx.android.synthetic.main.fragment_study_material.*

class StudyMaterialFragment : BaseFragment(), StudyMaterialAdapter.StudyMaterialAdapterActions {

    // Set only in setupRecyclerView, so for non-premium users it stays uninitialized and reading
    // it would throw.
    private lateinit var studyMaterialAdapter : StudyMaterialAdapter
    // Holds display name, db name and icon per entry. The history and geography entries carry no
    // db name because the click handler routes them to dialogs instead.
    private lateinit var studyMaterialList : ArrayList<StudyMaterial>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_study_material, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    // Runs after onCreateView, so the synthetic rvStudyMaterial reference resolves against the
    // inflated layout when setupRecyclerView touches it.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (UserPref.isPremiumUser) {
            setupRecyclerView()
        } else {
            showPremiumPlanInfoDialog()
        }
    }

    private fun showPremiumPlanInfoDialog() {
        // context!! throws if the fragment is no longer attached when this runs.
        val mDialog = MaterialDialog(context!!).show {
            icon(
                R.drawable.ic_twbm
            )
            title(R.string.dialog_premium_plan_info_title)
            message(R.string.dialog_premium_plan_info_message)
            // Buy shows a toast with the purchase note, then moves to the profile screen.
            positiveButton(R.string.btn_buy) {
                context.toast(getString(R.string.text_how_to_buy_note))
                findNavController().navigate(R.id.action_studyMaterialFragment_to_profileFragment)
            }
            // Later closes the dialog and pops this fragment, returning the user to the previous
            // screen without showing any material.
            negativeButton(R.string.btn_later) {
                dismiss()
                findNavController().popBackStack()
            }
        }
        // Blocks back press and outside taps, so the user must pick one of the two buttons.
        mDialog.cancelable(false)
    }

    // Routing compares display text, so the names built in initializeStudyMaterialList and the
    // names checked here must come from the same string resources. For example, tapping the
    // history tile matches the first branch and never reaches the PDF navigation with its missing
    // db name.
    override fun onStudyMaterialClicked(studyMaterialAppName: String, studyMaterialDbName: String) {
        if (studyMaterialAppName == getString(R.string.subject_app_itihaas)) {
            showItihaasDialog()
        } else if (studyMaterialAppName == getString(R.string.subject_app_bhugol)) {
            showBhugolDialog()
        } else {
            // Any subject not caught above is passed through as-is: its display name and its own
            // db name become the PDF screen's arguments.
            findNavController().navigate(
                StudyMaterialFragmentDirections.actionStudyMaterialFragmentToPdfFragment(
                    studyMaterialAppName,
                    studyMaterialDbName
                )
            )
        }
    }

    private fun setupRecyclerView() {
        initializeStudyMaterialList()
        studyMaterialAdapter =
            StudyMaterialAdapter(
                studyMaterialList,
                context!!,
                this
            )
        // Span count 2 with the 17 entries gives 9 rows, the last holding a single tile.
        rvStudyMaterial.layoutManager = GridLayoutManager(context, 2)
        rvStudyMaterial.adapter = studyMaterialAdapter
    }

    private fun showBhugolDialog() {
        // List order sets the chooser order: Gujarat geography first, then Bharat geography.
        val bhugolList = listOf(getString(R.string.subject_app_gujarat_bhugol), getString(R.string.subject_app_bharat_bhugol))
        MaterialDialog(context!!).show {
            // The index argument is ignored and the chosen text is matched instead, so reordering
            // bhugolList keeps the mapping intact. Text matching neither branch leaves the dialog
            // without navigating.
            listItems(items = bhugolList) { _, _, text ->
                if (text == getString(R.string.subject_app_bharat_bhugol)) {
                    // The db name comes from the resource paired with the chosen sub-subject,
                    // while the shown text becomes the display-name argument.
                    val dbName = getString(R.string.subject_db_bharat_bhugol)
                    findNavController().navigate(
                        StudyMaterialFragmentDirections.actionStudyMaterialFragmentToPdfFragment(
                            text.toString(),
                            dbName
                        )
                    )
                } else if (text == getString(R.string.subject_app_gujarat_bhugol)) {
                    val dbName = getString(R.string.subject_db_gujarat_bhugol)
                    findNavController().navigate(
                        StudyMaterialFragmentDirections.actionStudyMaterialFragmentToPdfFragment(
                            text.toString(),
                            dbName
                        )
                    )
                }
            }
        }
    }

    private fun showItihaasDialog() {
        // Unlike the geography chooser, Bharat comes first here, then Gujarat.
        val itihaasList = listOf(getString(R.string.subject_app_bharat_no_itihaas), getString(R.string.subject_app_gujarat_no_itihaas))
        MaterialDialog(context!!).show {
            // Same text-matching rule as the geography chooser, with the history resources.
            listItems(items = itihaasList) { _, _, text ->
                if (text == getString(R.string.subject_app_bharat_no_itihaas)) {
                    val dbName = getString(R.string.subject_db_bharat_no_itihaas)
                    findNavController().navigate(
                        StudyMaterialFragmentDirections.actionStudyMaterialFragmentToPdfFragment(
                            text.toString(),
                            dbName
                        )
                    )
                } else if (text == getString(R.string.subject_app_gujarat_no_itihaas)) {
                    val dbName = getString(R.string.subject_db_gujarat_no_itihaas)
                    findNavController().navigate(
                        StudyMaterialFragmentDirections.actionStudyMaterialFragmentToPdfFragment(
                            text.toString(),
                            dbName
                        )
                    )
                }
            }
        }
    }

    // Rebuilds the list from scratch on each call, in the order the grid displays it. Each entry
    // pairs a display-name resource with its db-name resource and an icon.
    private fun initializeStudyMaterialList() {
        studyMaterialList = ArrayList()
        // A group entry with no db name; its tap opens showItihaasDialog.
        var material = StudyMaterial(getString(R.string.subject_app_itihaas), "", R.drawable.ic_history)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_sanskritik_varso), getString(R.string.subject_db_sanskritik_varso), R.drawable.ic_sanskritik_varso)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_gujarati_vyakaran), getString(R.string.subject_db_gujarati_vyakaran), R.drawable.ic_gujarati)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_english_grammar), getString(R.string.subject_db_english_grammar), R.drawable.ic_english)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_bandharan), getString(R.string.subject_db_bandharan), R.drawable.ic_constitution)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_panchayati_raj), getString(R.string.subject_db_panchayati_raj), R.drawable.ic_panchayati_raj)
        studyMaterialList.add(material)
        // The second group entry; its tap opens showBhugolDialog.
        material = StudyMaterial(getString(R.string.subject_app_bhugol), "", R.drawable.ic_geography)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_paryavaran), getString(R.string.subject_db_paryavaran), R.drawable.ic_environment)
        studyMaterialList.add(material)
        // Two maths entries follow, each with its own display name, db name and icon, so they open
        // separate PDFs.
        material = StudyMaterial(getString(R.string.subject_app_ganit_taral_sir), getString(R.string.subject_db_ganit_taral_sir), R.drawable.ic_maths)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_ganit_akshat_sir), getString(R.string.subject_db_ganit_akshat_sir), R.drawable.ic_maths2)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_tarkik_kasoti), getString(R.string.subject_db_tarkik_kasoti), R.drawable.ic_aptitude)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_computer), getString(R.string.subject_db_computer), R.drawable.ic_computer)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_jaher_vahivat), getString(R.string.subject_db_jaher_vahivat), R.drawable.ic_public_administration)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_vartman_pravah), getString(R.string.subject_db_vartman_pravah), R.drawable.ic_current_affairs)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_kaydo), getString(R.string.subject_db_kaydo), R.drawable.ic_law)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_vigyaan), getString(R.string.subject_db_vigyaan), R.drawable.ic_science_technology)
        studyMaterialList.add(material)
        material = StudyMaterial(getString(R.string.subject_app_sahitya), getString(R.string.subject_db_sahitya), R.drawable.ic_book)
        studyMaterialList.add(material)
    }

}
