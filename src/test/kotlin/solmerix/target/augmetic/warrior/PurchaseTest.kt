/*
 * Covers the premium purchase flow on MainActivity. choosePlan stores the chosen plan in UserPref
 * and asks checkout to open, and the test then calls onPaymentSuccess or onPaymentError directly,
 * as the payment callback would. Success must write the payment id and a plan end six months ahead
 * to the stored user, mirror both in UserPref, show the upgrade dialog and the premium profile,
 * and still hold after a restart. Each plan's month count is checked straight through
 * ProfileRepository, and a payment error or a network failure must leave the user free.
 */
package solmerix.target.augmetic.warrior

import android.view.View
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import solmerix.target.augmetic.warrior.activity.MainActivity
import solmerix.target.augmetic.warrior.repository.ProfileRepository
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class PurchaseTest : AppTest() {

    @Test
    fun paymentSuccessMakesTheUserPremium() {
        // choosePlan(2) picks the plan that the next assertion names as
        // text_premium_six_months_plan1.
        val main = openMain() as MainActivity
        val profile = main.choosePlan(2)

        assertEquals(app.getString(R.string.text_premium_six_months_plan1), UserPref.planSelected)
        // the real checkout is asked to open; without the merchant's key in the manifest it refuses
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Error in starting Razorpay Checkout") })
        assertFalse(UserPref.isPremiumUser)

        main.onPaymentSuccess("pay_test_1")
        // The upgrade completes asynchronously, so the test waits for the flag before it reads the
        // store.
        waitFor { UserPref.isPremiumUser }
        idle()

        val expectedEnd = Calendar.getInstance().apply { add(Calendar.MONTH, 6) }.timeInMillis
        val user = storedUser()
        assertEquals("pay_test_1", user.razorpayPaymentId)
        // Both values are now plus months, taken a moment apart, so one minute of slack is
        // allowed: a run at 10:00:00 expects the same clock time six calendar months on, and any
        // stored end within 60 000 ms of that passes.
        assertTrue(Math.abs(user.planEndDate - expectedEnd) < 60_000)
        assertEquals(user.planEndDate, UserPref.planEndDate)
        val upgrade = latestDialog()
        assertTrue(AppTest.collectTexts(upgrade.window!!.decorView).contains(app.getString(R.string.text_account_upgrade_success)))
        val until = SimpleDateFormat("dd MMMM, yyyy").format(Date(user.planEndDate))
        assertTrue(main.texts().contains(app.getString(R.string.text_plan_premium_desc, until)))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.ivPremiumProfile).visibility)
        assertFalse(profile.findViewById<NavigationView>(R.id.nvProfile).menu.findItem(R.id.navItemBuyPremiumProfile).isVisible)

        // the next start reads the new plan end from users/{uid}
        UserPref.clear()
        // UserPref was cleared just before, so the premium flag after this launch can only come
        // from the stored user.
        nextStarted(launch())
        assertTrue(UserPref.isPremiumUser)
    }

    @Test
    fun eachPlanExtendsThePremiumByItsMonths() {
        signIn()
        registerUser()
        val plans = listOf(
            R.string.text_premium_one_months to 1, R.string.text_premium_three_months to 3,
            R.string.text_premium_six_months_plan1 to 6, R.string.text_premium_six_months_plan2 to 6,
            R.string.text_premium_nine_months to 9, R.string.text_premium_annual_plan1 to 12,
            R.string.text_premium_annual_plan2 to 12
        )
        // The plan reaches the repository only through UserPref.planSelected, which is set before
        // each call. Each end is compared with now rather than with the previous end, so months do
        // not add up across iterations.
        for ((plan, months) in plans) {
            UserPref.planSelected = app.getString(plan)
            runBlocking { ProfileRepository().updateUserPremiumDetails(app, "pay_$months") }
            val expectedEnd = Calendar.getInstance().apply { add(Calendar.MONTH, months) }.timeInMillis
            assertTrue(app.getString(plan), Math.abs(storedUser().planEndDate - expectedEnd) < 60_000)
        }
    }

    @Test
    fun paymentErrorShowsItsMessage() {
        val main = openMain() as MainActivity
        main.choosePlan(0)
        main.onPaymentError(0, "Payment cancelled by user")
        idle()

        assertTrue(main.texts().contains("Payment cancelled by user"))
        assertFalse(UserPref.isPremiumUser)
    }

    @Test
    fun failedUpgradeShowsAnError() {
        val main = openMain() as MainActivity
        main.choosePlan(0)
        // With the store's network off, the upgrade write cannot complete, so the error text must
        // appear and the flag must stay false.
        store.disableNetwork()
        main.onPaymentSuccess("pay_test_2")
        waitFor { main.texts().contains(app.getString(R.string.error_upgrding_to_premium)) }

        assertFalse(UserPref.isPremiumUser)
    }
}
