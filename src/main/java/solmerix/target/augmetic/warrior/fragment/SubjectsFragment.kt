/*
 * Shows a fixed two-column grid of subjects and turns a tap into navigation to the video screen,
 * passing the subject's display name and its database name. setupRecyclerView builds the list,
 * then hands it to SubjectsAdapter with this fragment as the click callback. onSubjectClicked
 * matches the tapped display name against string resources. The Itihaas and Bhugol entries have no
 * database name of their own and open a list dialog instead, whose two choices each map to their
 * own database name before navigating.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.adapter.SubjectsAdapter
import solmerix.target.augmetic.warrior.model.Subject
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import kotlinx.android.synthetic.main.fragment_subjects.*

class SubjectsFragment : BaseFragment() , SubjectsAdapter.SubjectsAdapterActions {

    // Filled by initializeSubjectsList in the exact order the grid shows; being lateinit, any read
    // before setupRecyclerView runs throws UninitializedPropertyAccessException.
    private lateinit var subjectsList: ArrayList<Subject>
    private lateinit var subjectsAdapter: SubjectsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subjects, container, false)
    }

    // Setup waits until here because rvSubjects is looked up from the layout inflated in
    // onCreateView, so it is not available earlier.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
    }

    // Branches by comparing the display name with resource strings, so a renamed resource still
    // matches as long as the list and this check read the same key. Itihaas and Bhugol are
    // diverted to dialogs here, which keeps their blank database name from ever reaching the
    // navigation action.
    override fun onSubjectClicked(subjectAppName: String, subjectDbName: String) {
        if (subjectAppName == getString(R.string.subject_app_itihaas))
            showItihaasDialog()
        else if (subjectAppName == getString(R.string.subject_app_bhugol))
            showBhugolDialog()
        else {
            val action =
                SubjectsFragmentDirections.actionSubjectsFragmentToSubjectsVideoFragment(
                    subjectAppName,
                    subjectDbName
                )
            findNavController().navigate(action)
        }
    }

    private fun showBhugolDialog() {
        val items =
            listOf(getString(R.string.subject_app_gujarat_bhugol), getString(R.string.subject_app_bharat_bhugol))
        // context!! throws if the fragment is detached when the dialog opens. The callback
        // compares the chosen text with the same resources used to build the items, so each pick
        // maps to its own database name, and text matching neither does nothing.
        MaterialDialog(context!!).listItems(items = items) { _, _, text ->
            if (text.toString() == getString(R.string.subject_app_bharat_bhugol)) {
                val action =
                    SubjectsFragmentDirections.actionSubjectsFragmentToSubjectsVideoFragment(
                        text.toString(),
                        getString(R.string.subject_db_bharat_bhugol)
                    )
                findNavController().navigate(action)
            } else if (text.toString() == getString(R.string.subject_app_gujarat_bhugol)) {
                val action =
                    SubjectsFragmentDirections.actionSubjectsFragmentToSubjectsVideoFragment(
                        text.toString(),
                        getString(R.string.subject_db_gujarat_bhugol)
                    )
                findNavController().navigate(action)
            }
        }.show()
    }

    private fun showItihaasDialog() {
        val items =
            listOf(getString(R.string.subject_app_bharat_no_itihaas), getString(R.string.subject_app_gujarat_no_itihaas))
        // Same pattern as showBhugolDialog: the item order puts Bharat first here, while the
        // Bhugol dialog lists Gujarat first, and each branch pairs the display text with its
        // matching database string.
        MaterialDialog(context!!).listItems(items = items) { _, _, text ->
            if (text.toString() == getString(R.string.subject_app_bharat_no_itihaas)) {
                val action =
                    SubjectsFragmentDirections.actionSubjectsFragmentToSubjectsVideoFragment(
                        text.toString(),
                        getString(R.string.subject_db_bharat_no_itihaas)
                    )
                findNavController().navigate(action)
            } else if (text.toString() == getString(R.string.subject_app_gujarat_no_itihaas)) {
                val action =
                    SubjectsFragmentDirections.actionSubjectsFragmentToSubjectsVideoFragment(
                        text.toString(),
                        getString(R.string.subject_db_gujarat_no_itihaas)
                    )
                findNavController().navigate(action)
            }
        }.show()
    }

    private fun setupRecyclerView() {
        initializeSubjectsList()

        // Passing this registers the fragment as SubjectsAdapterActions, so taps come back to
        // onSubjectClicked; the list must already be built because it is handed to the adapter
        // here.
        subjectsAdapter = SubjectsAdapter(subjectsList, context!!, this)
        // With span count 2 and 17 subjects, the grid fills 8 full rows and leaves the last
        // subject alone in a ninth row.
        rvSubjects.layoutManager = GridLayoutManager(context, 2)
        rvSubjects.adapter = subjectsAdapter
    }

    private fun initializeSubjectsList() {
        // A new list is made on each call, so rebuilding the view replaces the entries instead of
        // appending a second copy of all 17.
        subjectsList = ArrayList()

        // The database name is left blank because onSubjectClicked never navigates with this
        // entry; the Itihaas dialog supplies the real names.
        var subject = Subject(getString(R.string.subject_app_itihaas), "",R.drawable.ic_history)
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_sanskritik_varso),
            getString(R.string.subject_db_sanskritik_varso),
            R.drawable.ic_sanskritik_varso
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_gujarati_vyakaran),
            getString(R.string.subject_db_gujarati_vyakaran),
            R.drawable.ic_gujarati
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_english_grammar),
            getString(R.string.subject_db_english_grammar),
            R.drawable.ic_english
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_bandharan),
            getString(R.string.subject_db_bandharan),
            R.drawable.ic_constitution
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_panchayati_raj),
            getString(R.string.subject_db_panchayati_raj),
            R.drawable.ic_panchayati_raj
        )
        subjectsList.add(subject)

        // Like Itihaas, Bhugol is added without a database name; the Bhugol dialog supplies one
        // for each of its two choices.
        subject = Subject(
            getString(R.string.subject_app_bhugol),
            "",
            R.drawable.ic_geography
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_paryavaran),
            getString(R.string.subject_db_paryavaran),
            R.drawable.ic_environment
        )
        subjectsList.add(subject)

        // The two maths entries differ in display name, database name and icon, and both navigate
        // directly with their own database name.
        subject = Subject(
            getString(R.string.subject_app_ganit_taral_sir),
            getString(R.string.subject_db_ganit_taral_sir),
            R.drawable.ic_maths
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_ganit_akshat_sir),
            getString(R.string.subject_db_ganit_akshat_sir),
            R.drawable.ic_maths2
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_tarkik_kasoti),
            getString(R.string.subject_db_tarkik_kasoti),
            R.drawable.ic_aptitude
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_computer),
            getString(R.string.subject_db_computer),
            R.drawable.ic_computer
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_jaher_vahivat),
            getString(R.string.subject_db_jaher_vahivat),
            R.drawable.ic_public_administration
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_vartman_pravah),
            getString(R.string.subject_db_vartman_pravah),
            R.drawable.ic_current_affairs
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_kaydo),
            getString(R.string.subject_db_kaydo),
            R.drawable.ic_law
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_vigyaan),
            getString(R.string.subject_db_vigyaan),
            R.drawable.ic_science_technology
        )
        subjectsList.add(subject)

        subject = Subject(
            getString(R.string.subject_app_sahitya),
            getString(R.string.subject_db_sahitya),
            R.drawable.ic_book
        )
        // Last entry added, so it is the single item in the final grid row.
        subjectsList.add(subject)
    }

}
