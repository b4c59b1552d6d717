/*
 * Opens the main activity through the shared test base and checks the profile tab. It covers the
 * signed-in user's name, email and free-plan text, the hidden premium badge and the visible buy
 * item, and where each menu item leads. It also checks that logout clears the FirebaseAuth user
 * and starts LoginActivity, and that the help screen shows and copies DEVICE_ID. tapProfileItem
 * returns the fragment that each item shows, so the type of that fragment is what gets asserted.
 */
package solmerix.target.augmetic.warrior

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import solmerix.target.augmetic.warrior.activity.LoginActivity
import solmerix.target.augmetic.warrior.fragment.DownloadsSubjectFragment
import solmerix.target.augmetic.warrior.fragment.HelpFragment
import solmerix.target.augmetic.warrior.fragment.TestsSubjectsFragment

class ProfileTest : AppTest() {

    @Test
    fun profileShowsTheSignedInUserOnTheFreePlan() {
        val main = openMain()
        val profile = main.openTab(R.id.profileFragment).requireView()

        val texts = main.texts()
        assertTrue(texts.containsAll(listOf("Asha Patel", "asha@example.com", app.getString(R.string.text_plan_free_desc))))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.ivPremiumProfile).visibility)
        val menu = profile.findViewById<NavigationView>(R.id.nvProfile).menu
        assertTrue(menu.findItem(R.id.navItemBuyPremiumProfile).isVisible)
    }

    @Test
    fun profileMenuOpensItsScreens() {
        val main = openMain()
        main.tapProfileItem(R.id.navItemAboutUsProfile)
        // About us leaves the app: rather than showing a fragment it starts an ACTION_VIEW intent
        // for its URL, so the test reads it from the started activities.
        val about = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, about.action)
        assertEquals("http://aboutus.example", about.dataString)

        assertTrue(main.tapProfileItem(R.id.navItemDownloadsProfile) is DownloadsSubjectFragment)
        assertTrue(main.tapProfileItem(R.id.navItemHelpProfile) is HelpFragment)
        assertTrue(main.tapProfileItem(R.id.navItemTests) is TestsSubjectsFragment)
    }

    @Test
    fun logoutSignsOutAndOpensLogin() {
        val main = openMain()
        main.tapProfileItem(R.id.navItemLogoutProfile)

        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout both finishes the main activity and starts LoginActivity, so the signed-out
        // profile is not left underneath the login screen.
        assertTrue(main.isFinishing)
        assertTrue(next(main) is LoginActivity)
    }

    @Test
    fun helpShowsAndCopiesTheDeviceId() {
        val main = openMain()
        val help = main.tapProfileItem(R.id.navItemHelpProfile).requireView()
        assertTrue(main.texts().contains(DEVICE_ID))

        help.findViewById<View>(R.id.btnCopyHelp).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's first item must hold the plain id, and the toast confirms the copy.
        assertEquals(DEVICE_ID, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.text_device_id_copied), latestToast())
    }
}
