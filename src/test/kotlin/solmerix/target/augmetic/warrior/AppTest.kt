package solmerix.target.augmetic.warrior

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import timber.log.Timber

/** Starts the app as Android does: the launcher activity of the manifest, in the app's Application. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: WarriorApplication get() = RuntimeEnvironment.getApplication() as WarriorApplication
    val store: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    @Before
    fun setDeviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    }

    @After
    fun resetApp() {
        stopKoin()
        Timber.uprootAll()
        UserPref.clear()
        FirebaseAuth.getInstance().signOut()
        store.enableNetwork()
        store.clearPersistence()
    }

    /** The activity that the launcher's intent opens, created, started and resumed. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    /** Runs the activity that [from] started last; fails when it started none. */
    fun next(from: Activity): Activity = start(shadowOf(from).nextStartedActivity!!)

    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller: ActivityController<out Activity> = Robolectric.buildActivity(type, intent).setup()
        idle()
        return controller.get()
    }

    /** Lets posted work and other threads' results reach the main thread. */
    fun idle() {
        repeat(5) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Every text shown on screen, in layout order. */
    fun Activity.texts(): List<String> = collectTexts(window.decorView)

    companion object {
        const val DEVICE_ID = "device-under-test"

        fun collectTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
            view is ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
