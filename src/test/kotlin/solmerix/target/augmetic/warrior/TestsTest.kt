/*
 * Covers the tests area. Free users get the plan dialog, while premium users pick a subject, then
 * a test in TestsFragment, then answer its questions in TestFragment. A test with a stored result
 * under TestResults/{uid}/{subject}/{test} first offers a retake with the old score, and finishing
 * a test writes the count of right answers, the question count, the user and a timestamp there.
 * Leaving while a load is pending must still go back one screen, and missing tests or questions
 * show empty texts.
 */
package solmerix.target.augmetic.warrior

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import solmerix.target.augmetic.warrior.fragment.TestFragment
import solmerix.target.augmetic.warrior.fragment.TestsFragment
import solmerix.target.augmetic.warrior.fragment.TestsSubjectsFragment
import solmerix.target.augmetic.warrior.model.QueAns
import solmerix.target.augmetic.warrior.model.SubjectTest
import java.util.Date

class TestsTest : AppTest() {

    private val computer = 11

    /**
     * Taps the computer row, index 11, in the test-subjects list and returns the tests screen that
     * the tap shows.
     */
    private fun FragmentActivity.openComputerTests(): TestsFragment {
        openTab(R.id.testsSubjectsFragment).list(R.id.rvSubjects).tapRow(computer)
        return shownFragment() as TestsFragment
    }

    /**
     * answer is the letter of the right option: in the scoring test, picking A, A, C against a, b,
     * c gets two right.
     */
    private fun que(n: Int, answer: String) = QueAns("Question $n?", "a$n", "b$n", "c$n", "d$n", answer = answer)

    @Test
    fun freeUserGetsThePlanDialog() {
        val main = openMain()
        main.openTab(R.id.testsSubjectsFragment)

        assertTrue((latestDialog() as MaterialDialog).isShowing)
    }

    @Test
    fun testWithAStoredResultShowsItsScoreFirst() {
        seed("tests_name/computer/tests", SubjectTest("Test A", "computer"), SubjectTest("Test B", "computer"))
        // A stored result of 1 right out of 2 makes the tap show the 50.0 % score dialog instead
        // of opening the test.
        store.collection("TestResults").document(UID).collection("computer").document("Test A")
            .set(mapOf("correctAns" to 1, "queCount" to 2, "userId" to UID))
        val main = becomePremium()
        val tests = main.openComputerTests()
        // The tests list reuses the rvSubjectVideos id.
        assertEquals(listOf(listOf("Test A"), listOf("Test B")), tests.list(R.id.rvSubjectVideos).rowTexts())

        tests.list(R.id.rvSubjectVideos).tapRow(0)
        val score = latestDialog() as AlertDialog
        assertTrue(collectTexts(score.window!!.decorView).contains("You have scored 50.0 % in this Test. Are you want to Re-Test"))
        score.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.shownFragment() is TestFragment)
        assertEquals("Test A", main.shownFragment().arguments!!.getString("testName"))

        // Back returns to the tests list; Test B has no stored result, so tapping it opens the
        // test directly.
        main.onBackPressed()
        idle()
        (main.shownFragment() as TestsFragment).list(R.id.rvSubjectVideos).tapRow(1)
        assertEquals("Test B", main.shownFragment().arguments!!.getString("testName"))
    }

    @Test
    fun subjectWithoutTestsShowsTheEmptyState() {
        val main = becomePremium()
        main.openTab(R.id.testsSubjectsFragment).list(R.id.rvSubjects).tapRow(1)

        assertTrue(main.shownFragment().isShown(R.id.tvEmptySubjectVideos))
    }

    @Test
    fun takingATestScoresAndStoresTheResult() {
        seed("tests_name/computer/tests", SubjectTest("Test A", "computer"))
        seed("tests/computer/Test A", que(1, "a"), que(2, "b"), que(3, "c"))
        val main = becomePremium()
        main.openComputerTests().list(R.id.rvSubjectVideos).tapRow(0)
        val test = main.shownFragment().requireView()
        val next = test.findViewById<android.widget.Button>(R.id.btnNextSubmit)
        assertTrue(main.texts().containsAll(listOf("Question : 1/3", "Question 1?", "A. a1", "D. d1")))

        // Next with no option checked only shows a toast, and the counter stays at 1/3.
        next.performClick()
        assertEquals(app.getString(R.string.error_select_ans), latestToast())
        assertTrue(main.texts().contains("Question : 1/3"))

        // Answers A, A, C against a, b, c give 2 of 3 right, which the dialog shows as 66.0 %.
        for (option in listOf(R.id.rbA, R.id.rbA, R.id.rbC)) {
            test.findViewById<RadioButton>(option).isChecked = true
            next.performClick()
            idle()
        }
        // Once the last question is reached, the button reads Submit.
        assertEquals(app.getString(R.string.btn_submit), next.text.toString())
        val result = latestDialog() as AlertDialog
        assertTrue(collectTexts(result.window!!.decorView).contains("You have scored 66.0 % in this QueAns"))

        // The store returns whole numbers as Long, hence 2L and 3L.
        val stored = store.collection("TestResults").document(UID).collection("computer").document("Test A").get().result
        assertEquals(2L, stored.get("correctAns"))
        assertEquals(3L, stored.get("queCount"))
        assertEquals(UID, stored.get("userId"))
        assertTrue(stored.get("timestamp") is Date)

        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.shownFragment() is TestsFragment)
    }

    /** Back, carried out at once, before any answer that is on its way arrives. */
    private fun FragmentActivity.leaveNow() {
        onBackPressed()
        // Back only queues the pop; executing the nav host's pending transactions applies it at
        // once, before idle() lets any queued answer run.
        supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.executePendingTransactions()
        idle()
    }

    @Test
    fun leavingBeforeTheQuestionsOrTheStoredResultArriveGoesBack() {
        seed("tests_name/computer/tests", SubjectTest("Test A", "computer"))
        seed("tests/computer/Test A", que(1, "a"))
        val main = becomePremium()
        main.openComputerTests().list(R.id.rvSubjectVideos).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Runs the main looper one task at a time, so the test fragment is shown before its
        // questions have arrived.
        while (main.shownFragment() !is TestFragment) shadowOf(Looper.getMainLooper()).runOneTask()
        // idle() inside leaveNow lets the pending load finish, and TestsFragment must still be the
        // screen shown afterwards.
        main.leaveNow()
        assertTrue(main.shownFragment() is TestsFragment)

        // Without idling, the stored-result lookup is still pending, so this Back leaves the tests
        // list itself and lands on the subjects.
        main.shownFragment().list(R.id.rvSubjectVideos).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        main.leaveNow()
        assertTrue(main.shownFragment() is TestsSubjectsFragment)
    }

    @Test
    fun testWithoutQuestionsShowsTheEmptyState() {
        seed("tests_name/computer/tests", SubjectTest("Test A", "computer"))
        val main = becomePremium()
        main.openComputerTests().list(R.id.rvSubjectVideos).tapRow(0)
        val test = main.shownFragment()

        assertTrue(test.isShown(R.id.tvEmptyTest))
        assertFalse(test.isShown(R.id.llContent))
        // The progress bar must be gone as well, not only the content hidden.
        assertEquals(View.GONE, test.requireView().findViewById<View>(R.id.pbPdf).visibility)
    }
}
