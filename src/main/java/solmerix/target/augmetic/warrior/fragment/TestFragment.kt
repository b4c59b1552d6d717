/*
 * Runs a multiple-choice quiz screen: it loads every question document from one Firestore
 * collection picked by the navigation arguments, shows the questions one at a time, and records
 * the chosen letter on each QueAns. The next/submit button drives the flow, and the label that
 * setTestQue puts on it decides whether checkNext advances or scores. Scoring counts the questions
 * whose answer equals userAns and writes a result document keyed by the current user's id. It then
 * shows a dialog whose only button navigates back.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeVisible
import aculix.core.extensions.toast
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.model.QueAns
import solmerix.target.augmetic.warrior.utils.FirebaseReferences
import solmerix.target.augmetic.warrior.utils.FirebaseUtils
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.android.synthetic.main.fragment_test.*

class TestFragment : BaseFragment() {
    private val args: TestFragmentArgs by navArgs()
    // Index into testList of the question on screen; it is reset to 0 after each successful load.
    private var currentPos: Int = 0
    // Assigned synchronously at the start of fetchTest, so it exists, possibly empty, before any
    // click can reach it.
    private lateinit var testList: ArrayList<QueAns>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fetchTest()

        btnNextSubmit.setOnClickListener {
            checkNext()
        }

    }

    private fun fetchTest() {
        testList = ArrayList()
        val db = FirebaseFirestore.getInstance()
        // Reads the collection named testName under document testDbName, with one document per
        // question.
        val docRef = db.collection(FirebaseReferences.COLLECTION_TESTS)
            .document(args.testDbName)
            .collection(args.testName)

        pbPdf.makeVisible()
        docRef.get()
            .addOnSuccessListener { document ->
                // The user may have left before the questions arrived.
                if (view == null) return@addOnSuccessListener
                // An empty collection counts as no test, so the empty state is shown instead of
                // the quiz.
                if (document != null && !document.isEmpty) {
                    pbPdf.makeGone()
                    for (queAns in document) {
                        val que = queAns.toObject(QueAns::class.java)
                        testList.add(que)
                    }
                    currentPos = 0
                    setTestQue()
                    showEmptyState(false)

                } else {
                    pbPdf.makeGone()
                    showEmptyState(true)
                }
            }
            .addOnFailureListener { exception ->
                Log.d("Mytag", "get failed with ", exception)
                if (view == null) return@addOnFailureListener
                pbPdf.makeGone()
                showEmptyState(true)
            }
    }

    private fun setTestQue() {
        if (testList.isNotEmpty()) {
            rgAns.clearCheck()
            tvQueNumber.text = getString(R.string.text_que) + " " + (currentPos + 1).toString() + " : "
            tvQue.text = testList[currentPos].question
            rbA.text = getString(R.string.text_a) + " " + testList[currentPos].option_a
            rbB.text = getString(R.string.text_b) + " " + testList[currentPos].option_b
            rbC.text = getString(R.string.text_c) + " " + testList[currentPos].option_c
            rbD.text = getString(R.string.text_d) + " " + testList[currentPos].option_d
            tvQueCounter.text = "Question : " + (currentPos + 1).toString() + "/" + testList.size.toString()
            // The last question gets the submit label, and checkNext compares this text to tell
            // next from submit.
            if (currentPos < testList.size - 1) {
                btnNextSubmit.text = getString(R.string.btn_next)
            } else {
                btnNextSubmit.text = getString(R.string.btn_submit)
            }
        }
    }

    private fun checkNext() {
        // A value of -1 means no radio button in rgAns is checked.
        if (rgAns.checkedRadioButtonId == -1) {
            context!!.toast(getString(R.string.error_select_ans))
        } else {
            // The letter is stored before moving on, so checkResult finds a userAns on every
            // question the user has passed.
            testList[currentPos].userAns = when {
                rbA.isChecked -> "a"
                rbB.isChecked -> "b"
                rbC.isChecked -> "c"
                rbD.isChecked -> "d"
                else -> {
                    context!!.toast(getString(R.string.error_select_ans))
                    return
                }
            }
            when {
                // The branch is chosen by the label string set in setTestQue. With 3 questions,
                // positions 0 and 1 show next, and position 2 shows submit and scores.
                btnNextSubmit.text == getString(R.string.btn_next) -> {
                    currentPos++
                    setTestQue()
                }
                else -> {
                    checkResult()
                }
            }
        }
    }

    private fun checkResult() {
        var correctAns = 0
        val ansList = testList.filter { queAns ->
            queAns.answer == queAns.userAns
        }
        ansList.forEach { correctAns++ }
        // Integer division truncates before the float conversion: 2 of 3 correct gives 200 / 3 =
        // 66, shown as 66.0.
        val per: Float = (correctAns * 100 / testList.size).toFloat()
        // Only the counts, the user id and a server timestamp are saved; the percentage is not
        // stored.
        val result = hashMapOf(
            FirebaseReferences.FIELD_CORRECT_ANS to correctAns,
            FirebaseReferences.FIELD_QUE_COUNT to testList.size,
            FirebaseReferences.FIELD_USER_ID to  FirebaseUtils.currentUser!!.uid,
            FirebaseReferences.FIELD_TIMESTAMP to FieldValue.serverTimestamp()
        )
        val db = FirebaseFirestore.getInstance()
        // The result path ends in a document named after the test, so set replaces any earlier
        // result for the same test.
        db.collection(FirebaseReferences.COLLECTION_TEST_RESULTS).document(FirebaseUtils.currentUser!!.uid).collection(args.testDbName).document(args.testName)
            .set(result)
            .addOnSuccessListener {
                Log.d("mytag", "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.w("mytag", "Error writing document", e) }
        val msg = "You have scored $per % in this QueAns"
        // Returns without a dialog if the fragment is detached; the write above has already been
        // started.
        AlertDialog.Builder(context ?: return)
            .setTitle(getString(R.string.dialog_test_result_title))
            .setMessage(msg)
            .setPositiveButton(android.R.string.yes) { dialog, _ ->
                dialog.dismiss()
                // This button is the only way out of the dialog, since it cannot be cancelled.
                findNavController().navigateUp()
            }
            .setIcon(R.drawable.ic_twbm)
            .setCancelable(false)
            .show()
    }

    // Shows either the empty group or the question content, never both at once.
    private fun showEmptyState(state: Boolean) {
        if (state) groupEmptyPdf.makeVisible()
        else groupEmptyPdf.makeGone()
        if (state) llContent.makeGone()
        else llContent.makeVisible()
    }
}
