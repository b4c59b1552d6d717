package solmerix.target.augmetic.warrior

import android.app.Activity
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's try. Starts the app from the manifest's launcher and prints the screen
 * it reached, following each activity that the previous one started.
 */
class TryApp : AppTest() {

    @Test
    fun run() {
        var screen: Activity = launch()
        while (true) {
            val intent = shadowOf(screen).nextStartedActivity ?: break
            screen = start(intent)
        }
        println("Screen: ${screen.javaClass.simpleName}")
        screen.texts().forEach { println("  $it") }
    }
}
