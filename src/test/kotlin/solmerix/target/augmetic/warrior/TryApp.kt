/*
 * Each screen gets up to 20 idle rounds to start another activity, and that intent is then started
 * as the next screen. The loop ends at the first screen that started nothing, whose texts and
 * showing dialogs are printed.
 */
package solmerix.target.augmetic.warrior

import android.app.Activity
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: the README's try. Starts the app from the manifest's launcher and prints the screen
 * it reached, following each activity that the previous one started. With -Dtry.user=UID that
 * user is signed in and registered on this device first.
 */
class TryApp : AppTest() {

    @Test
    fun run() {
        System.getProperty("try.user")?.let { uid ->
            signIn(uid)
            registerUser(uid)
        }
        var screen: Activity = launch()
        while (true) {
            // Idling stops as soon as a start is pending. A screen that needs more than 20 rounds
            // before it starts the next one is reported as the last screen.
            repeat(20) { if (shadowOf(screen).peekNextStartedActivity() == null) idle() }
            val intent = shadowOf(screen).nextStartedActivity ?: break
            screen = start(intent)
        }
        println("Screen: ${screen.javaClass.simpleName}")
        screen.texts().forEach { println("  $it") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("Dialog:")
            collectTexts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }
}
