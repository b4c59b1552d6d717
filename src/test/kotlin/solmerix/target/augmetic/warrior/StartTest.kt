/*
 * Checks where the launcher activity sends each kind of start. Nobody signed in goes to
 * LoginActivity, and the registered user of this device goes to MainActivity. An account bound to
 * another device id is signed out with a toast. A missing user document or a failed read shows the
 * server error and starts nothing.
 */
package solmerix.target.augmetic.warrior

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import solmerix.target.augmetic.warrior.activity.LoginActivity
import solmerix.target.augmetic.warrior.activity.MainActivity
import solmerix.target.augmetic.warrior.sharedpref.UserPref

class StartTest : AppTest() {

    @Test
    fun startWithNobodySignedInOpensLogin() {
        val splash = launch()
        val login = next(splash)

        assertTrue(splash.isFinishing)
        assertTrue(login is LoginActivity)
        val button = login.findViewById<MaterialButton>(R.id.btnLogin)
        assertEquals(app.getString(R.string.btn_login_google), button.text.toString())
    }

    @Test
    fun userOfThisDeviceOpensMainAsFreeUserWhenThePlanHasEnded() {
        // Set to true first, so the test shows that the start turns it off and writes
        // FREE_PLAN_END as the plan end.
        UserPref.isPremiumUser = true
        val main = openMain()

        assertTrue(main is MainActivity)
        assertFalse(UserPref.isPremiumUser)
        assertEquals(FREE_PLAN_END, UserPref.planEndDate)
    }

    @Test
    fun userOfAnotherDeviceIsSignedOutAndSentToLogin() {
        signIn()
        registerUser(deviceId = "another-device")
        val splash = launch()
        // The device check is asynchronous, so the test waits until the splash has queued its next
        // screen.
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }

        assertEquals(app.getString(R.string.error_different_device_id), latestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(next(splash) is LoginActivity)
    }

    @Test
    fun missingUserDocumentOrFailedReadShowsServerError() {
        signIn()
        val splash = launch()
        waitFor { splash.isFinishing }
        assertEquals(app.getString(R.string.error_server), latestToast())

        // This time a user document exists but the store is offline, so the read fails instead of
        // finding nothing; both paths must end with the same toast and no next screen.
        registerUser()
        store.disableNetwork()
        val again = launch()
        waitFor { again.isFinishing }
        assertEquals(app.getString(R.string.error_server), latestToast())
        assertNull(shadowOf(again).peekNextStartedActivity())
    }
}
