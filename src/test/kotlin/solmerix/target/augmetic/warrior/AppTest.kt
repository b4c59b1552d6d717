/*
 * Base for the Robolectric tests: it drives the real app from its launcher intent, reaches
 * Firebase auth and Firestore through their singletons, and offers helpers that tap views, move
 * between activities and wait for background work. Each test gets a fixed ANDROID_ID before it
 * runs. Afterwards Koin, Timber trees, user preferences, the signed-in user and Firestore data are
 * reset, so one test's state never reaches the next. The usual path is signIn and registerUser,
 * then launch, then nextStarted to reach the screen the launcher forwards to. idle or waitFor
 * follows each action whose result comes back from another thread.
 */
package solmerix.target.augmetic.warrior

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.navigation.NavigationView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import solmerix.target.augmetic.warrior.activity.MainActivity
import solmerix.target.augmetic.warrior.model.User
import solmerix.target.augmetic.warrior.model.Video
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import timber.log.Timber
import java.net.Socket
import java.util.concurrent.TimeUnit

/** Starts the app as Android does: the launcher activity of the manifest, in the app's Application. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Read afresh on every access, because Robolectric builds a new application for each test.
     */
    val app: WarriorApplication get() = RuntimeEnvironment.getApplication() as WarriorApplication
    val store: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    @Before
    fun setDeviceId() {
        // Set before the app starts, so code that reads the device id sees DEVICE_ID, the same
        // value registerUser stores.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    }

    @After
    fun resetApp() {
        // Each test's application calls startKoin in onCreate. Without stopping Koin here, the
        // next test's start would fail because Koin is already running.
        stopKoin()
        // Each onCreate plants another DebugTree, so without this the trees would pile up across
        // tests.
        Timber.uprootAll()
        UserPref.clear()
        FirebaseAuth.getInstance().signOut()
        // The network is switched back on before persistence is cleared, so no test leaves the
        // next one offline.
        store.enableNetwork()
        store.clearPersistence()
    }

    /** The activity that the launcher's intent opens, created, started and resumed. */
    fun launch(): Activity {
        // Fails on the null assertion if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    /** Runs the activity that [from] started last; fails when it started none. */
    fun next(from: Activity): Activity = start(shadowOf(from).nextStartedActivity!!)

    /** Waits until [from] starts an activity, then runs it. */
    fun nextStarted(from: Activity): Activity {
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        return next(from)
    }

    fun start(intent: Intent): Activity {
        // The intent must name an explicit component. Its class is loaded by name and must be an
        // Activity.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start and resume and into view. idle() then
        // runs the work those steps posted.
        val controller: ActivityController<out Activity> = Robolectric.buildActivity(type, intent).setup()
        idle()
        return controller.get()
    }

    /** Lets posted work and other threads' results reach the main thread. */
    fun idle() {
        // Five rounds of a 20 ms sleep followed by a drain of the main looper give background
        // threads about 100 ms in all to post results. Slower work needs waitFor instead.
        repeat(5) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    /** Waits up to five seconds for the condition, letting the main thread run meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        // The condition is checked right after draining the looper, so one that is already true
        // returns without sleeping. After 5000 ms the check throws IllegalStateException with
        // "timed out".
        val end = System.currentTimeMillis() + 5000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** What the sign-in screen would leave: this user signed in. */
    fun signIn(uid: String = UID): FirebaseUser =
        FirebaseUser(uid, "Asha Patel", "asha@example.com", Uri.parse("http://localhost/asha.png"))
            .also { FirebaseAuth.getInstance().signIn(it) }

    /** users/{uid} as a sign-in on this device leaves it: a free plan that ended in 2000. */
    fun registerUser(uid: String = UID, deviceId: String = DEVICE_ID, planEnd: Long = FREE_PLAN_END) {
        store.collection("users").document(uid).set(User("Asha Patel", "asha@example.com", planEnd, null, deviceId))
    }

    /** users/{UID} as stored now. */
    fun storedUser(): User = store.collection("users").document(UID).get().result.toObject(User::class.java)!!

    /** A registered, signed-in user (free unless [planEnd] is ahead) started from the launcher: MainActivity. */
    fun openMain(planEnd: Long = FREE_PLAN_END): FragmentActivity {
        signIn()
        registerUser(planEnd = planEnd)
        // launch() opens the launcher activity, which starts MainActivity by itself. nextStarted
        // waits for that start instead of assuming it happens at once.
        return nextStarted(launch()) as FragmentActivity
    }

    /** Taps a bottom-navigation tab and returns the fragment it shows. */
    fun FragmentActivity.openTab(id: Int): Fragment {
        // Setting selectedItemId goes through the same listener as a tap, so navigation runs. idle
        // lets the fragment transaction finish before the shown fragment is read.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = id
        idle()
        return shownFragment()
    }

    /**
     * Both lookups assert non-null, so this fails if it is called before navigation has set a
     * primary fragment.
     */
    fun FragmentActivity.shownFragment(): Fragment =
        supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment!!

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Opens the Profile tab, taps the item [id] of its menu and returns the fragment then shown. */
    fun FragmentActivity.tapProfileItem(id: Int): Fragment {
        val profile = openTab(R.id.profileFragment)
        // performIdentifierAction runs the menu item as if it were tapped, reaching the
        // NavigationView's item listener.
        profile.requireView().findViewById<NavigationView>(R.id.nvProfile).menu.performIdentifierAction(id, 0)
        idle()
        return shownFragment()
    }

    /** Profile → Buy premium → the plan at [index] → Buy; returns the profile's view. */
    fun FragmentActivity.choosePlan(index: Int): View {
        val profile = tapProfileItem(R.id.navItemBuyPremiumProfile).requireView()
        // Assumes the Buy premium item shows the plan list as the newest dialog.
        val plans = latestDialog() as MaterialDialog
        plans.checkItem(index)
        plans.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        return profile
    }

    /** The purchase path with the test's own payment answer: a registered user on the 1-month plan. */
    fun becomePremium(): MainActivity {
        val main = openMain() as MainActivity
        main.choosePlan(0)
        // Calls the payment callback directly with a payment id, then waits for the saved
        // preference to turn premium, because that update does not land synchronously.
        main.onPaymentSuccess("pay_test")
        waitFor { UserPref.isPremiumUser }
        idle()
        // Leaves no dialog from the purchase showing when the test takes over.
        latestDialog().dismiss()
        return main
    }

    /** Writes each document into the collection at [path] ("a/doc/b"), with ids d01, d02, … in order. */
    fun seed(path: String, vararg documents: Any) {
        // "subjects/computer/videos" splits into three parts: collection subjects, then document
        // computer and its sub-collection videos. The path needs an odd number of parts, because
        // an even count makes parts[i + 1] run past the end.
        val parts = path.split('/')
        var collection = store.collection(parts[0])
        for (i in 1 until parts.size step 2) collection = collection.document(parts[i]).collection(parts[i + 1])
        // Ids are zero-padded to two digits, so d01 to d35 sort in the order written, as long as
        // there are fewer than 100.
        documents.forEachIndexed { i, document -> collection.document("d%02d".format(i + 1)).set(document) }
    }

    fun Fragment.list(id: Int): RecyclerView = requireView().findViewById(id)

    fun Fragment.isShown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE

    fun video(n: Int, subject: String = "computer") =
        Video(name = "Video $n", stream_url = "http://localhost/v$n.m3u8", subject_name = subject, timestamp = n * 1000L, vimeo = Video.Vimeo("$n"))

    /** The texts of every row of the list, each row bound as the list would bind it. */
    @Suppress("UNCHECKED_CAST")
    fun RecyclerView.rowTexts(): List<List<String>> {
        // The cast lets holders be created and bound generically. A fresh holder is bound for each
        // position, so rows that are not laid out on screen are included too.
        val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            collectTexts(holder.itemView)
        }
    }

    /** The row views a list shows on screen, in order. */
    fun RecyclerView.rows(): List<View> = (0 until adapter!!.itemCount).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }

    /** Scrolls the list to the row and taps it (or the view [id] in it). */
    fun RecyclerView.tapRow(position: Int, id: Int = View.NO_ID) {
        // Scrolling and idling lay the row out first. findViewHolderForAdapterPosition returns
        // null for rows off screen, and the assertion then fails.
        scrollToPosition(position)
        idle()
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == View.NO_ID) row else row.findViewById(id)).performClick()
        idle()
    }

    /** Taps the entry with this text in the shown list dialog. */
    fun pickFromDialog(text: String) {
        val list = (latestDialog() as MaterialDialog).getRecyclerView()
        // Only rows laid out on screen are searched. first throws NoSuchElementException when no
        // row shows the text.
        list.rows().first { collectTexts(it).contains(text) }.performClick()
        idle()
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Reads one HTTP request on [connection] and answers it with 200 and [body]. */
    fun answer(connection: Socket, body: String) {
        // Reads the request line and headers up to the blank line that ends them; count() forces
        // the lazy sequence to consume them. Any request body is not read.
        connection.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.count()
        // With HTTP/1.0 and no Content-Length, the body ends when the connection closes, which the
        // caller does.
        connection.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n$body".toByteArray())
    }

    /** Every text shown on screen, in layout order. */
    fun Activity.texts(): List<String> = collectTexts(window.decorView)

    companion object {
        // DEVICE_ID is what setDeviceId stores as ANDROID_ID and what registerUser records for the
        // account.
        const val DEVICE_ID = "device-under-test"
        const val UID = "uid-asha"
        const val FREE_PLAN_END = 946684800000L

        // Works depth-first, so texts come in child order. An invisible or gone view hides its
        // whole subtree, and empty TextViews add nothing. Buttons and EditTexts are TextViews, so
        // their texts count too.
        fun collectTexts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
            view is ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
