/*
 * Routes app launch: a signed-out user goes to login, while a signed-in user has their user
 * document read from Firestore off the main thread. If the stored device id matches this device,
 * premium status and plan end date are saved to UserPref before the main screen opens; otherwise
 * the user is signed out. Any failure in that work shows a server error. The activity finishes on
 * every path.
 */
package solmerix.target.augmetic.warrior.activity

import aculix.core.base.BaseActivity
import aculix.core.extensions.getDeviceId
import aculix.core.extensions.toast
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.model.User
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.FirebaseReferences
import solmerix.target.augmetic.warrior.utils.FirebaseUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (FirebaseUtils.currentUser != null)
            setPremiumStatus()
        else {
            LoginActivity.startActivity(this)
            finish()
        }
    }

    private fun setPremiumStatus() {
        // lifecycleScope cancels this coroutine if the activity is destroyed before the read
        // completes.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val user = FirebaseUtils.currentUser
                    val ref: DocumentReference = FirebaseFirestore.getInstance().collection(FirebaseReferences.COLLECTION_USERS)
                        .document(user!!.uid)
                    // await suspends until the read finishes and rethrows its failure into the
                    // catch below.
                    val firebaseUser = ref.get().await()
                    // toObject gives null when the document does not exist, so the !! below throws
                    // and lands in the catch.
                    val userModel = firebaseUser.toObject(User::class.java)
                    // The account may only be used on the device it is registered to
                    if (userModel!!.deviceId == this@SplashActivity.getDeviceId()) {
                        val endDate = userModel.planEndDate
                        val calPlanEndDate = Calendar.getInstance()
                        calPlanEndDate.timeInMillis = endDate
                        val calCurrent = Calendar.getInstance()
                        calCurrent.timeInMillis = System.currentTimeMillis()
                        // Premium only while now is strictly before the end date, e.g. end 5000 ms
                        // and now 5000 ms gives false.
                        UserPref.isPremiumUser = calCurrent.time.before(calPlanEndDate.time)
                        UserPref.planEndDate = endDate
                        // Activity navigation and finish run back on the main thread.
                        withContext(Dispatchers.Main) {
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            finish()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            this@SplashActivity.toast(getString(R.string.error_different_device_id))
                            FirebaseUtils.logoutUser(this@SplashActivity)
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Timber.e(e)
                        this@SplashActivity.toast(getString(R.string.error_server))
                        finish()
                    }
                }
            }
        }
    }
}
