/*
 * Shows one subject's tests as a paged list read from Firestore, and on a tap checks whether the
 * signed-in user already has a stored result for that test. The subject's db name from the
 * navigation args picks the tests subcollection. A FirestorePagingAdapter tied to the view
 * lifecycle fills the RecyclerView and toggles one shared progress bar from its loading states. A
 * tap goes through checkTestResult, which either shows the stored score with a re-test prompt or
 * calls goToTest directly. Every path into the test screen passes through goToTest.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeVisible

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.model.SubjectTest
import solmerix.target.augmetic.warrior.model.TestResult
import solmerix.target.augmetic.warrior.utils.Constants
import solmerix.target.augmetic.warrior.utils.FirebaseReferences
import solmerix.target.augmetic.warrior.utils.FirebaseUtils

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.card.MaterialCardView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class TestsFragment: BaseFragment() {
    /**
     * Supplies the subject app name and db name, which are read both when building the query and
     * when navigating.
     */
    private val args: TestsFragmentArgs by navArgs()

    private var currentPos = 0

    private var testList: ArrayList<SubjectTest>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
            R.layout.fragment_tests,
            container,
            false
        )
    }

    /**
     * fetchTest runs here because it needs requireView() and viewLifecycleOwner, and both exist
     * only once the view has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchTest()
    }

    private fun fetchTest() {
        testList = ArrayList()
        // Path: test-name collection, then the subject's document named by testSubjectDbName, then
        // its tests subcollection.
        val testsQuery: Query = FirebaseFirestore.getInstance()
            .collection(FirebaseReferences.COLLECTION_TEST_NAME)
            .document(args.testSubjectDbName).collection(FirebaseReferences.COLLECTION_TESTS)
        // With placeholders off, itemCount counts only loaded items, which the FINISHED branch
        // relies on.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(Constants.PAGING_PREFETCH_DISTANCE)
            .setPageSize(Constants.PAGING_INITIAL_PAGE_SIZE)
            .build()
        // Binding to viewLifecycleOwner makes the adapter start and stop listening with the
        // fragment's view rather than with the fragment itself.
        val options = FirestorePagingOptions.Builder<SubjectTest>()
            .setLifecycleOwner(viewLifecycleOwner)
            .setQuery(testsQuery, config, SubjectTest::class.java)
            .build()
        requireView().findViewById<ProgressBar>(R.id.pbSubjectVideos).makeVisible()
        val adapter: FirestorePagingAdapter<SubjectTest, SubjectTestViewHolder> =
            object : FirestorePagingAdapter<SubjectTest, SubjectTestViewHolder>(
                options
            ) {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): SubjectTestViewHolder {
                    val layout = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_subject_testes,
                        parent, false
                    )
                    return SubjectTestViewHolder(layout)
                }

                // Each state except LOADING_MORE hides or shows the same progress bar.
                // LOADING_MORE leaves the bar as it is.
                override fun onLoadingStateChanged(state: LoadingState) {
                    when (state) {
                        LoadingState.LOADED -> {
                            requireView().findViewById<ProgressBar>(R.id.pbSubjectVideos)
                                .makeGone()
                        }
                        LoadingState.LOADING_INITIAL -> {
                            requireView().findViewById<ProgressBar>(R.id.pbSubjectVideos)
                                .makeVisible()
                        }
                        LoadingState.LOADING_MORE -> {
                        }
                        LoadingState.ERROR -> {
                            requireView().findViewById<ProgressBar>(R.id.pbSubjectVideos)
                                .makeGone()
                        }
                        LoadingState.FINISHED -> {
                            requireView().findViewById<ProgressBar>(R.id.pbSubjectVideos)
                                .makeGone()
                            // Only this state updates the empty-state group. For example, an empty
                            // tests collection finishes with itemCount 0, so the group is shown.
                            showEmptyState(itemCount < 1)
                        }
                    }
                }

                override fun onBindViewHolder(
                    holder: SubjectTestViewHolder,
                    position: Int,
                    model: SubjectTest
                ) = with(holder) {
                    tvTestName.text = model.name
                    // The listener captures this item's model.name, so each card opens its own
                    // test under the subject from args.
                    cvSubjectTestsItem.setOnClickListener {
                        checkTestResult(
                            args.testSubjectAppName,
                            args.testSubjectDbName,
                            model.name
                        )

                    }
                }
            }

        requireView().findViewById<RecyclerView>(R.id.rvSubjectVideos).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvSubjectVideos).adapter = adapter
    }

    /**
     * Reads the document test-results / current user's uid / subjectDbName / testName. The !!
     * requires a signed-in user.
     */
    fun checkTestResult(subjectAppName: String, subjectDbName: String, testName: String) {
        val mFirestore = FirebaseFirestore.getInstance()
        val mResultRef =
            mFirestore.collection(FirebaseReferences.COLLECTION_TEST_RESULTS)
                .document(FirebaseUtils.currentUser!!.uid)
                .collection(subjectDbName)
                .document(testName)

        // The dialog stays up until either listener runs, and both listeners dismiss it first.
        val progress = ProgressDialog(context)
        progress.setMessage("Loading...")
        progress.show()

        mResultRef.get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot?> {
            override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
                progress.dismiss()
                // The user may have left before the lookup ended.
                if (view == null) return
                if (documentSnapshot != null) {
                    val testResult: TestResult? =
                        documentSnapshot.toObject(TestResult::class.java)
                    // toObject yields null when no result document exists, so a user without a
                    // stored result goes straight to the test.
                    if (testResult == null) {
                        goToTest(testName)
                        return
                    }
                    val correctAns: Int = testResult.correctAns
                    val queCount: Int = testResult.queCount
                    // The integer division happens before toFloat. For example, 7 correct of 9
                    // gives 700 / 9 = 77, shown as 77.0.
                    val ans = (100 * correctAns / queCount).toFloat()

                    val dialogText =
                        "You have scored $ans % in this Test. Are you want to Re-Test"

                    // The score dialog is built only while a context is available.
                    context?.let {
                        AlertDialog.Builder(it)
                            .setTitle(testName)
                            .setMessage(dialogText)
                            .setPositiveButton("RE-TEST",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss();
                                        goToTest(testName)
                                    }
                                }
                            )
                            .setNegativeButton(android.R.string.no,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss();
                                    }
                                }
                            )
                            .setIcon(R.drawable.ic_twbm)
                            .setCancelable(false)
                            .show()
                    }

                } else {
                    goToTest(testName)
                }
            }

        }).addOnFailureListener(object : OnFailureListener {
            // A failed lookup is treated like a missing result: the test is opened anyway.
            override fun onFailure(e: Exception) {
                progress.dismiss();
                if (view == null) return
                goToTest(testName)
            }
        })


    }

    /**
     * Forwards both subject names from args together with the chosen test name, so the next screen
     * receives the same three strings that TestFragmentArgs requires.
     */
    fun goToTest(testName: String) {
        val action =
            TestsFragmentDirections.actionTestsFragmentToTestFragment(
                args.testSubjectAppName,
                args.testSubjectDbName,
                testName)
        findNavController().navigate(action)
    }

    /**
     * True shows the empty-state group and false hides it.
     */
    fun showEmptyState(isEmptyState: Boolean) {
        if (isEmptyState) {
            requireView().findViewById<Group>(R.id.groupEmptySubjectVideos).makeVisible()
        } else {
            requireView().findViewById<Group>(R.id.groupEmptySubjectVideos).makeGone()
        }
    }


    /**
     * The views are looked up once per holder, so onBindViewHolder only sets the text and the
     * click listener.
     */
    inner class SubjectTestViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cvSubjectTestsItem: MaterialCardView = view.findViewById(R.id.cvSubjectTestsItem)
        var tvTestName: AppCompatTextView = view.findViewById(R.id.tvTestName)
    }
}
