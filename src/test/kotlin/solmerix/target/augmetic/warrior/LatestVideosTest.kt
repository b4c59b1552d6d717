/*
 * Checks the latest-videos screen that MainActivity opens on: what free and premium users see, how
 * it pages, and that its observers do not pile up. Free users get the five oldest videos and a
 * plan dialog on opening. Premium users get every video newest first, loaded 30 at a time as the
 * list scrolls.
 */
package solmerix.target.augmetic.warrior

import android.view.View
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import solmerix.target.augmetic.warrior.activity.PlayerActivity
import solmerix.target.augmetic.warrior.fragment.ProfileFragment

class LatestVideosTest : AppTest() {

    /**
     * Each row's first text is the video's name.
     */
    private fun RecyclerView.names() = rowTexts().map { it.first() }

    @Test
    fun freeUserSeesTheFiveOldestAndThePlanDialog() {
        // The documents are written in shuffled order, so Video 1 to Video 5 must come from
        // sorting by timestamp (n × 1000 in video()), not from the order of writing.
        seed("latest_videos", *(1..7).map { video(it) }.shuffled().toTypedArray())
        val main = openMain()
        val list = main.shownFragment().requireView().findViewById<RecyclerView>(R.id.rvLatestVideo)

        assertEquals((1..5).map { "Video $it" }, list.names())
        val plan = latestDialog() as MaterialDialog
        assertTrue(plan.isShowing)
        plan.getActionButton(WhichButton.NEGATIVE).performClick()
        assertFalse(plan.isShowing)

        list.rows()[0].findViewById<View>(R.id.ivThumbnailLatestVideoItem).performClick()
        val play = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("http://localhost/v1.m3u8", play.getStringExtra(PlayerActivity.MEDIA_URI_STRING))
    }

    @Test
    fun planDialogBuyLeadsToProfile() {
        val main = openMain()
        (latestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idle()

        assertEquals(app.getString(R.string.text_how_to_buy_note), latestToast())
        assertTrue(main.shownFragment() is ProfileFragment)
    }

    @Test
    fun premiumUserPagesThroughAllNewestFirst() {
        seed("latest_videos", *(1..35).map { video(it) }.toTypedArray())
        val main = becomePremium()
        val list = main.openTab(R.id.latestVideoFragment).requireView().findViewById<RecyclerView>(R.id.rvLatestVideo)
        // Of the 35 seeded videos, 30 load first. Scrolling to the last loaded row, position 29,
        // brings in the other 5.
        assertEquals(30, list.adapter!!.itemCount)
        assertEquals("Video 35", list.names().first())

        list.scrollToPosition(29)
        idle()
        assertEquals(35, list.adapter!!.itemCount)
        assertEquals((35 downTo 1).map { "Video $it" }, list.names())
        // The loading indicator is hidden once the last page has arrived.
        assertEquals(View.GONE, main.findViewById<View>(R.id.pbLatestVideo).visibility)
    }

    @Test
    fun comingBackToTheListLeavesNoOldListListening() {
        seed("latest_videos", *(1..7).map { video(it) }.toTypedArray())
        // Runs once for a free user and once for a premium one whose plan end is Long.MAX_VALUE.
        for (planEnd in listOf(FREE_PLAN_END, Long.MAX_VALUE)) {
            val main = openMain(planEnd)
            val latest = main.shownFragment()
            // observerCount counts every observer added to the fragment's lifecycle. Leaving and
            // coming back twice must add none.
            val observers = (latest.lifecycle as LifecycleRegistry).observerCount
            repeat(2) {
                main.openTab(R.id.subjectsFragment)
                main.onBackPressed()
                idle()
            }

            // Back must return to this same fragment instance, so the count is read on the
            // lifecycle it was first taken from.
            assertSame(latest, main.shownFragment())
            assertEquals(observers, (latest.lifecycle as LifecycleRegistry).observerCount)
        }
    }
}
