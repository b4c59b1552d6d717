/*
 * Records a completed Razorpay payment by extending the signed-in user's plan in Firestore and
 * mirroring the new state in UserPref. updateUserPremiumDetails runs on the IO dispatcher and
 * works out an end date from the plan label in UserPref.planSelected. It writes that date and the
 * payment id to the user's document, and only then sets the cached premium fields. Firestore
 * failures come back as a Result error.
 */
package solmerix.target.augmetic.warrior.repository

import aculix.core.helper.Result
import android.content.Context
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.FirebaseReferences
import solmerix.target.augmetic.warrior.utils.FirebaseUtils
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.util.Calendar

class ProfileRepository {

    /** Update User Premium details **/
    suspend fun updateUserPremiumDetails(context: Context, razorpayPaymentId: String) =
        withContext(Dispatchers.IO) {
            try {
                val firebaseUser = FirebaseUtils.getCurrentUser()!!
                val reference = FirebaseFirestore.getInstance()
                    .collection(FirebaseReferences.COLLECTION_USERS).document(firebaseUser.uid)
                // compute plan end date from the selected plan
                val date = Calendar.getInstance()
                // Labels are compared with localized strings, and a label that matches none leaves
                // the end date at now. When the target month lacks the starting day, Calendar.add
                // lands on that month's last day.
                when (UserPref.planSelected) {
                    context.getString(R.string.text_premium_one_months) -> date.add(Calendar.MONTH, 1)
                    context.getString(R.string.text_premium_three_months) -> date.add(Calendar.MONTH, 3)
                    context.getString(R.string.text_premium_six_months_plan1) -> date.add(Calendar.MONTH, 6)
                    context.getString(R.string.text_premium_six_months_plan2) -> date.add(Calendar.MONTH, 6)
                    context.getString(R.string.text_premium_nine_months) -> date.add(Calendar.MONTH, 9)
                    context.getString(R.string.text_premium_annual_plan1) -> date.add(Calendar.MONTH, 12)
                    context.getString(R.string.text_premium_annual_plan2) -> date.add(Calendar.MONTH, 12)
                }
                reference.update(
                    FirebaseReferences.FIELD_USER_PLAN_END_DATE, date.timeInMillis,
                    FirebaseReferences.FIELD_RAZORPAY_PAYMENT_ID, razorpayPaymentId
                ).await()
                // These are set only after the remote update succeeds, so a failed write leaves
                // the cached values unchanged.
                UserPref.isPremiumUser = true
                UserPref.planEndDate = date.timeInMillis
                Result.Success("Success")
            } catch (e: FirebaseFirestoreException) {
                Result.Error(e.localizedMessage.toString())
            }
        }

}
