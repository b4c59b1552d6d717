/*
 * Exercises the login screen that the launcher forwards to when nobody is signed in, driving the
 * FirebaseUI sign-in hand-off through Robolectric's activity results. A successful result, with
 * the user already signed into FirebaseAuth, must write or update users/{uid} with this device and
 * open MainActivity. A cancel or an error must show a matching message and leave the button
 * usable.
 */
package solmerix.target.augmetic.warrior

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.FirebaseUiException
import com.firebase.ui.auth.IdpResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import solmerix.target.augmetic.warrior.activity.MainActivity
import solmerix.target.augmetic.warrior.model.User
import solmerix.target.augmetic.warrior.sharedpref.UserPref

class LoginTest : AppTest() {

    /** The login screen after a tap on its button, and the sign-in intent the tap sent. */
    private fun tapLogin(): Pair<Activity, android.content.Intent> {
        val login = nextStarted(launch())
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // The sign-in screen is started for a result. Its intent is kept so results can be
        // delivered against it.
        val request = shadowOf(login).nextStartedActivityForResult
        // Robolectric also records this start in its plain list of started activities. Taking it
        // off here keeps later peeks and nextStarted from seeing the sign-in screen instead of
        // MainActivity.
        shadowOf(login).nextStartedActivity
        assertEquals(AuthUI.ACTION_SIGN_IN, request.intent.action)
        return login to request.intent
    }

    @Test
    fun signInRegistersANewUserAsFreeAndOpensMain() {
        val (login, intent) = tapLogin()
        // FirebaseUI signs the user in before it returns OK, so the user is signed in before the
        // result is delivered.
        signIn()
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, IdpResponse(null).toIntent())

        assertTrue(nextStarted(login) is MainActivity)
        // A new user is stored with the free plan end, no payment id and this device's id.
        assertEquals(User("Asha Patel", "asha@example.com", FREE_PLAN_END, null, DEVICE_ID), storedUser())
        assertFalse(UserPref.isPremiumUser)
    }

    @Test
    fun signInOfAKnownUserMovesTheAccountToThisDevice() {
        // An existing record with a paid plan, registered to another device.
        store.collection("users").document(UID).set(User("Old Name", "old@example.com", 1000L, "pay_1", "old-device"))
        val (login, intent) = tapLogin()
        signIn()
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, IdpResponse(null).toIntent())
        waitFor { shadowOf(login).peekNextStartedActivity() != null }

        // Name, email and device are replaced, while the plan end and payment id are kept. The
        // plan end is also copied into preferences.
        assertEquals(User("Asha Patel", "asha@example.com", 1000L, "pay_1", DEVICE_ID), storedUser())
        assertEquals(1000L, UserPref.planEndDate)
    }

    @Test
    fun failedSignInShowsWhy() {
        val (login, intent) = tapLogin()
        // Null data is a plain cancel. Otherwise the error code in the response picks the message.
        val answers = listOf(
            null to R.string.text_sign_in_canceled,
            IdpResponse(FirebaseUiException(ErrorCodes.NO_NETWORK)).toIntent() to R.string.text_no_internet_connection,
            IdpResponse(FirebaseUiException(ErrorCodes.UNKNOWN_ERROR)).toIntent() to R.string.error_unknown
        )
        for ((data, message) in answers) {
            shadowOf(login).receiveResult(intent, Activity.RESULT_CANCELED, data)
            idle()
            assertTrue(login.texts().contains(app.getString(message)))
            assertTrue(login.findViewById<android.view.View>(R.id.btnLogin).isEnabled)
        }
        // None of the failures moves on to another screen.
        assertTrue(shadowOf(login).peekNextStartedActivity() == null)
    }

    @Test
    fun helpTextCopiesTheDeviceId() {
        val login = nextStarted(launch())
        // The text copied is the ANDROID_ID that setDeviceId stored.
        login.findViewById<android.view.View>(R.id.tvHelpLogin).performClick()

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(DEVICE_ID, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.text_device_id_copied), latestToast())
    }
}
