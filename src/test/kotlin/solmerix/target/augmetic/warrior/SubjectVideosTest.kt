/*
 * Checks the subjects tab, which lists 17 subjects. A free user sees only the oldest seeded video
 * of a subject, picked through the chooser dialog. A premium user sees all the videos newest
 * first, and a subject without videos shows the empty text. itihaas and computer are row indexes
 * into that list.
 */
package solmerix.target.augmetic.warrior

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import solmerix.target.augmetic.warrior.fragment.SubjectVideosFragment

class SubjectVideosTest : AppTest() {

    private val itihaas = 0
    private val computer = 11

    @Test
    fun freeUserSeesTheOldestVideoOfASubjectChosenThroughItsChooser() {
        seed("subjects/bharat_no_itihaas/videos", video(3), video(1), video(2))
        val main = openMain()
        val subjects = main.openTab(R.id.subjectsFragment).list(R.id.rvSubjects)
        assertEquals(17, subjects.adapter!!.itemCount)

        subjects.tapRow(itihaas)
        pickFromDialog(app.getString(R.string.subject_app_bharat_no_itihaas))
        val videos = main.shownFragment()
        assertTrue(videos is SubjectVideosFragment)
        // Seeded as 3, 1, 2, the free list holds a single row, Video 1.
        assertEquals(listOf(listOf("Video 1")), videos.list(R.id.rvSubjectVideos).rowTexts())
    }

    @Test
    fun premiumUserSeesAllVideosNewestFirstOrTheEmptyState() {
        seed("subjects/computer/videos", video(1), video(3), video(2))
        val main = becomePremium()
        main.openTab(R.id.subjectsFragment).list(R.id.rvSubjects).tapRow(computer)
        val videos = main.shownFragment()
        assertEquals(listOf("Video 3", "Video 2", "Video 1"), videos.list(R.id.rvSubjectVideos).rowTexts().map { it.first() })
        assertFalse(videos.isShown(R.id.tvEmptySubjectVideos))

        // The row just above computer has nothing seeded, so it gives the empty state.
        main.openTab(R.id.subjectsFragment).list(R.id.rvSubjects).tapRow(computer - 1)
        val empty = main.shownFragment()
        assertEquals(0, empty.list(R.id.rvSubjectVideos).adapter!!.itemCount)
        assertTrue(empty.isShown(R.id.tvEmptySubjectVideos))
    }
}
