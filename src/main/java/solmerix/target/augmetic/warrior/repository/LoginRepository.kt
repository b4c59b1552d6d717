/*
 * Syncs the signed-in Firebase user with their Firestore user document after login and caches
 * their premium status in UserPref. uploadUserDetails runs on the IO dispatcher and reads the
 * document keyed by the user's uid. If the document exists, it refreshes the name, email and
 * device id on it; otherwise it creates a new record. The outcome comes back as a Result, and
 * Firestore failures become an error message.
 */
package solmerix.target.augmetic.warrior.repository

import aculix.core.extensions.getDeviceId
import aculix.core.helper.Result
import solmerix.target.augmetic.warrior.activity.LoginActivity
import solmerix.target.augmetic.warrior.model.User
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.FirebaseReferences
import solmerix.target.augmetic.warrior.utils.FirebaseUtils
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.util.Calendar

class LoginRepository {

    /** Upload User Details **/
    suspend fun uploadUserDetails(context: LoginActivity) = withContext(Dispatchers.IO) {
        try {
            // The !! throws if no one is signed in. That exception is not a
            // FirebaseFirestoreException, so it escapes the catch below.
            val firebaseUser = FirebaseUtils.getCurrentUser()!!
            val reference = FirebaseFirestore.getInstance()
                .collection(FirebaseReferences.COLLECTION_USERS).document(firebaseUser.uid)
            val snapshot = reference.get().await()
            if (snapshot.exists()) {
                // update name, email, deviceId
                reference.update(
                    FirebaseReferences.FIELD_USER_NAME, firebaseUser.displayName,
                    FirebaseReferences.FIELD_USER_EMAIL, firebaseUser.email,
                    FirebaseReferences.FIELD_DEVICE_ID, context.getDeviceId()
                ).await()
                // get user and update premium and planEndDate
                val planEndDate = snapshot.toObject(User::class.java)!!.planEndDate
                val date = Calendar.getInstance()
                date.timeInMillis = planEndDate
                val currentDate = Calendar.getInstance()
                currentDate.timeInMillis = System.currentTimeMillis()
                // The user is premium only while now is strictly before planEndDate. An end one
                // day ahead gives true, and an end equal to now or earlier gives false.
                UserPref.isPremiumUser = currentDate.time.before(date.time)
                UserPref.planEndDate = planEndDate
            } else {
                val newUser = User(
                    firebaseUser.displayName!!, firebaseUser.email!!,
                    946684800000L, deviceId = context.getDeviceId()
                )
                reference.set(newUser).await()
                // A brand-new record is never premium, and UserPref.planEndDate keeps whatever
                // value it held before.
                UserPref.isPremiumUser = false
            }
            Result.Success("Success")
        } catch (e: FirebaseFirestoreException) {
            Result.Error(e.localizedMessage.toString())
        }
    }

}
