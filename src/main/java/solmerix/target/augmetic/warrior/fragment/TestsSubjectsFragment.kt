/*
 * Lists the quiz subjects in a two-column grid for premium users; anyone else gets a dialog that
 * can't be dismissed by tapping outside, and it either opens the profile screen or leaves this
 * one. A tapped subject is matched by its display name. Itihaas and Bhugol first open a chooser
 * that picks the real database name, and every other subject goes straight to the tests screen
 * with its display and database names. checkTestResult reads the signed-in user's earlier result
 * from Firestore and offers a retake before opening the test. The subject list and adapter are
 * only assigned on the premium path.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.toast

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.adapter.SubjectsAdapter
import solmerix.target.augmetic.warrior.model.Subject
import solmerix.target.augmetic.warrior.model.TestResult
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.FirebaseReferences
import solmerix.target.augmetic.warrior.utils.FirebaseUtils

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class TestsSubjectsFragment : BaseFragment(), SubjectsAdapter.SubjectsAdapterActions {


    /**
     * Rebuilt by initializeSubjectsList on every setupRecyclerView call. The order of the adds is
     * the order of the grid cells.
     */
    private lateinit var subjectsList : ArrayList<Subject>
    /**
     * Built from subjectsList, so it must be created after that list exists.
     */
    private lateinit var subjectsAdapter : SubjectsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test_subjects, container, false)
    }

    /**
     * The premium flag is read once per view creation, so a change in status shows only when the
     * view is created again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(UserPref.isPremiumUser)
            setupRecyclerView()
        else
            showPremiumPlanInfoDialog()
    }

    /**
     * The dialog is set non-cancelable, so it closes only through a button: Buy shows a note and
     * goes to the profile screen, and Later removes this screen from the back stack.
     */
    private fun showPremiumPlanInfoDialog(){
        // context!! throws if the fragment is no longer attached when this runs.
        MaterialDialog(context!!).show{

            icon(R.drawable.ic_twbm)
            title(R.string.dialog_premium_plan_info_title)
            message(R.string.dialog_premium_plan_info_message)

            positiveButton(R.string.btn_buy){
                context.toast(getString(R.string.text_how_to_buy_note))
                findNavController().navigate(R.id.action_testsSubjectsFragment_to_profileFragment)
            }

            negativeButton(R.string.btn_later){
                dismiss()
                findNavController().popBackStack()
            }

        }.cancelable(false)

    }

    /**
     * Routing compares the tapped display name with localized resource strings, so it depends on
     * the adapter passing back the same text that initializeSubjectsList put in.
     */
    override fun onSubjectClicked(subjectAppName: String, subjectDbName: String) {

        // Itihaas and Bhugol are built with an empty database name. They are caught here and
        // resolved through a sub-choice dialog, so that empty name is never sent to the tests
        // screen.
        when {
            subjectAppName == getString(R.string.subject_app_itihaas) ->
                showItihaasDialog()
            subjectAppName == getString(R.string.subject_app_bhugol) ->
                showBhugolDialog()
            else ->
                findNavController().navigate(TestsSubjectsFragmentDirections.actionTestsSubjectsFragmentToTestsFragment(subjectAppName, subjectDbName))
        }

    }

    /**
     * Reads tests/{subjectDbName}/{results collection}/{user uid}, one document per user per
     * subject. currentUser!! throws when no one is signed in.
     */
    private fun checkTestResult(subjectAppName: String, subjectDbName: String) {
        val db = FirebaseFirestore.getInstance()
        val testResultsCollection = db.collection(FirebaseReferences.COLLECTION_TESTS).document(subjectDbName)
            .collection(FirebaseReferences.COLLECTION_TEST_RESULTS)
        val currentUserDoc = testResultsCollection.document(FirebaseUtils.currentUser!!.uid)

        // The progress dialog is dismissed in both the success and the failure listener, so it
        // never stays on screen after the read finishes.
        val pd = ProgressDialog(context)
        pd.setMessage("Loading...")
        pd.show()

        currentUserDoc.get()
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot>{
                    override fun onSuccess(docSnap: DocumentSnapshot?) {
                        pd.dismiss()
                        // A missing snapshot, or a document that doesn't map to TestResult, counts
                        // as no earlier attempt and opens the test directly.
                        if(docSnap != null){
                            val testResult = docSnap.toObject(TestResult::class.java)
                            if(testResult == null) {
                                goToTest(subjectAppName, subjectDbName)
                                return
                            }
                            // When both counts are integers, the division truncates before
                            // toFloat. For example, 7 correct out of 9 gives 700 / 9 = 77, shown
                            // as 77.0 %.
                            val avg = (testResult.correctAns * 100 / testResult.queCount).toFloat()
                            val message = "You have scored $avg % in this QueAns. Are you want to Re-QueAns?"

                            // The callback can arrive after the fragment is detached. In that case
                            // no dialog is shown and nothing navigates.
                            context?.let { c ->
                                AlertDialog.Builder(c)
                                        .setTitle(subjectAppName)
                                        .setMessage(message)
                                        .setPositiveButton("RE-TEST") { dialog, _ ->
                                            dialog.dismiss()
                                            // The dialog is dismissed first, then the test opens
                                            // with the same two names that were used for the
                                            // lookup.
                                            goToTest(subjectAppName,subjectDbName)
                                        }
                                        .setNegativeButton(android.R.string.no) { dialog, _ -> dialog.dismiss() }
                                        .setIcon(R.drawable.ic_twbm)
                                        .setCancelable(false)
                                        .show()
                            }

                        }else{
                            goToTest(subjectAppName, subjectDbName)
                        }
                    }

                })
                .addOnFailureListener(object : OnFailureListener{
                    // A failed read doesn't block the user; it goes to the test as if there were
                    // no earlier result.
                    override fun onFailure(error: Exception) {
                        pd.dismiss()
                        goToTest(subjectAppName, subjectDbName)
                    }
                })
    }

    /**
     * Uses the same navigation action and arguments as the direct branch of onSubjectClicked.
     */
    internal fun goToTest(subjectAppName: String, subjectDbName: String) {
        findNavController().navigate(TestsSubjectsFragmentDirections.actionTestsSubjectsFragmentToTestsFragment(subjectAppName, subjectDbName))
    }

    /**
     * Offers the two geography variants and maps the chosen item's text back to its own database
     * name. The display text is passed on as the screen's subject name.
     */
    private fun showBhugolDialog() {

        // The list order (Gujarat, then Bharat) is the order shown. Matching below goes by text,
        // not by position.
        val types = listOf(getString(R.string.subject_app_gujarat_bhugol),getString(R.string.subject_app_bharat_bhugol))

        MaterialDialog(context!!).show {
            listItems(items = types) { dialog, index, text ->

                if(text == getString(R.string.subject_app_bharat_bhugol)){
                    findNavController().navigate(TestsSubjectsFragmentDirections
                            .actionTestsSubjectsFragmentToTestsFragment(text.toString(), getString(R.string.subject_db_bharat_bhugol)))
                }else if(text == getString(R.string.subject_app_gujarat_bhugol)){
                    findNavController().navigate(TestsSubjectsFragmentDirections
                            .actionTestsSubjectsFragmentToTestsFragment(text.toString(), getString(R.string.subject_db_gujarat_bhugol)))
                }
            }
        }

    }

    /**
     * Same pattern as showBhugolDialog, for the two history variants.
     */
    private fun showItihaasDialog() {

        // Here Bharat comes first and Gujarat second, the reverse of the geography chooser.
        val types = listOf(getString(R.string.subject_app_bharat_no_itihaas),getString(R.string.subject_app_gujarat_no_itihaas))

        MaterialDialog(context!!).show {
            listItems(items = types) { dialog, index, text ->

                when {
                    text == getString(R.string.subject_app_bharat_no_itihaas) -> findNavController().navigate(TestsSubjectsFragmentDirections
                            .actionTestsSubjectsFragmentToTestsFragment(text.toString(), getString(R.string.subject_db_bharat_no_itihaas)))
                    text == getString(R.string.subject_app_gujarat_no_itihaas) -> findNavController().navigate(TestsSubjectsFragmentDirections
                            .actionTestsSubjectsFragmentToTestsFragment(text.toString(), getString(R.string.subject_db_gujarat_no_itihaas)))
                }
            }
        }

    }

    /**
     * Runs from onViewCreated, so view is already set when view!! is used below.
     */
    private fun setupRecyclerView() {

        // Must run before the adapter is built, because the adapter is given this list.
        initializeSubjectsList()

        subjectsAdapter = SubjectsAdapter(subjectsList, context!!, this)
        // Two columns, so the 17 subjects fill nine rows, with the last row holding one cell.
        view!!.findViewById<RecyclerView>(R.id.rvSubjects).layoutManager = GridLayoutManager(context, 2)
        view!!.findViewById<RecyclerView>(R.id.rvSubjects).adapter = subjectsAdapter

    }

    /**
     * Replaces the list with a new instance instead of clearing it, so the adapter built
     * afterwards holds only this call's entries.
     */
    private fun initializeSubjectsList() {
        subjectsList = arrayListOf()

        //Itihaas History
        val itihaasSubject = Subject(getString(R.string.subject_app_itihaas), "", R.drawable.ic_history)
        // Placeholder entry with an empty database name; showItihaasDialog supplies the real one
        // when it is tapped.
        subjectsList.add(itihaasSubject)

        //Sanskritik Varso
        val sanskritikVarsoSubject = Subject(getString(R.string.subject_app_sanskritik_varso), getString(R.string.subject_db_sanskritik_varso), R.drawable.ic_sanskritik_varso)
        subjectsList.add(sanskritikVarsoSubject)

        //Gujarati Vyakaran
        val gujaratiVyakaranSubject = Subject(getString(R.string.subject_app_gujarati_vyakaran), getString(R.string.subject_db_gujarati_vyakaran), R.drawable.ic_gujarati)
        subjectsList.add(gujaratiVyakaranSubject)

        //English Grammar
        val englishGrammarSubject = Subject(getString(R.string.subject_app_english_grammar), getString(R.string.subject_db_english_grammar), R.drawable.ic_english)
        subjectsList.add(englishGrammarSubject)

        //Bandharan
        val bandharanSubject = Subject(getString(R.string.subject_app_bandharan), getString(R.string.subject_db_bandharan), R.drawable.ic_constitution)
        subjectsList.add(bandharanSubject)

        //Panchayati Raj
        val panchayatiRajSubject = Subject(getString(R.string.subject_app_panchayati_raj), getString(R.string.subject_db_panchayati_raj), R.drawable.ic_panchayati_raj)
        subjectsList.add(panchayatiRajSubject)

        //Bhugol Geography
        val bhugolSubject = Subject(getString(R.string.subject_app_bhugol), "", R.drawable.ic_geography)
        // Like Itihaas, this has an empty database name; showBhugolDialog resolves it.
        subjectsList.add(bhugolSubject)

        //Paryavaran Environment
        val paryavaranSubject = Subject(getString(R.string.subject_app_paryavaran), getString(R.string.subject_db_paryavaran), R.drawable.ic_environment)
        subjectsList.add(paryavaranSubject)

        //Ganit
        val ganitTaralSubject = Subject(getString(R.string.subject_app_ganit_taral_sir), getString(R.string.subject_db_ganit_taral_sir), R.drawable.ic_maths)
        // First of two maths entries. Each has its own display name, database name and icon, so
        // the two are routed separately.
        subjectsList.add(ganitTaralSubject)

        //Ganit
        val ganitAkshatSubject = Subject(getString(R.string.subject_app_ganit_akshat_sir), getString(R.string.subject_db_ganit_akshat_sir), R.drawable.ic_maths2)
        // Second maths entry, kept apart from the first by its own resource strings.
        subjectsList.add(ganitAkshatSubject)

        //Tarkik Kasoti
        val tarkikSubject = Subject(getString(R.string.subject_app_tarkik_kasoti), getString(R.string.subject_db_tarkik_kasoti), R.drawable.ic_aptitude)
        subjectsList.add(tarkikSubject)

        //Computer
        val computerSubject = Subject(getString(R.string.subject_app_computer), getString(R.string.subject_db_computer), R.drawable.ic_computer)
        subjectsList.add(computerSubject)

        //Jaher Vahivat
        val jaherSubject = Subject(getString(R.string.subject_app_jaher_vahivat), getString(R.string.subject_db_jaher_vahivat), R.drawable.ic_public_administration)
        subjectsList.add(jaherSubject)

        //Vartman Pravah
        val vartmanSubject = Subject(getString(R.string.subject_app_vartman_pravah), getString(R.string.subject_db_vartman_pravah), R.drawable.ic_current_affairs)
        subjectsList.add(vartmanSubject)

        //Kaydo
        val kaydoSubject = Subject(getString(R.string.subject_app_kaydo), getString(R.string.subject_db_kaydo), R.drawable.ic_law)
        subjectsList.add(kaydoSubject)

        //Vigyaan
        val vigyaanSubject = Subject(getString(R.string.subject_app_vigyaan), getString(R.string.subject_db_vigyaan), R.drawable.ic_science_technology)
        subjectsList.add(vigyaanSubject)

        //Sahitya
        val sahityaSubject = Subject(getString(R.string.subject_app_sahitya), getString(R.string.subject_db_sahitya), R.drawable.ic_book)
        // Last entry added, so it fills the final grid cell.
        subjectsList.add(sahityaSubject)
    }

}
