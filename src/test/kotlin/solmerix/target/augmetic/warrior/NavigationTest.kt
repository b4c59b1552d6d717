/*
 * Checks the toolbar's up arrow in MainActivity: the five bottom-navigation destinations show
 * none, while a screen reached from inside a tab shows one and takes its title from the row
 * chosen.
 */
package solmerix.target.augmetic.warrior

import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class NavigationTest : AppTest() {

    @Test
    fun topLevelScreensHaveNoUpArrowAndOthersDo() {
        val main = openMain()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        val tabs = listOf(R.id.subjectsFragment, R.id.studyMaterialFragment, R.id.testsSubjectsFragment, R.id.profileFragment, R.id.latestVideoFragment)
        for (tab in tabs) {
            main.openTab(tab)
            assertNull(toolbar.navigationIcon)
        }

        // Row 1 of the subjects list opens a nested screen whose title must be
        // subject_app_sanskritik_varso, with an up arrow showing.
        main.openTab(R.id.subjectsFragment).requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvSubjects)
            .rows()[1].performClick()
        idle()
        assertEquals(app.getString(R.string.subject_app_sanskritik_varso), toolbar.title.toString())
        assertNotNull(toolbar.navigationIcon)
    }
}
