/*
 * Shows the signed-in user's profile, a navigation menu and the current plan, and runs the premium
 * purchase flow. When a free user picks a plan, a Razorpay checkout opens and an observer is
 * attached to the activity-scoped payment LiveData. A successful payment id goes to
 * ProfileViewModel, whose result drives a blocking progress dialog. The plan views are then
 * refreshed to the premium state. The premium or free layout is chosen from the cached UserPref
 * flag each time the view is created.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.loadUrl
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeVisible
import aculix.core.extensions.openUrl
import aculix.core.helper.Result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.FirebaseUtils
import solmerix.target.augmetic.warrior.viewmodel.MainActivityViewModel
import solmerix.target.augmetic.warrior.viewmodel.ProfileViewModel

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.snackbar.Snackbar
import com.razorpay.Checkout

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.dialog_upgrading_to_premium.*
import kotlinx.android.synthetic.main.fragment_profile.*

import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class ProfileFragment : BaseFragment() {

    private val aboutUsUrl = "http://aboutus.example"
    /**
     * Resolved lazily through Koin and scoped to this fragment.
     */
    private val profileViewModel by viewModel<ProfileViewModel>()
    /**
     * Scoped to the host activity, so payment results posted there reach this fragment; it must be
     * assigned in onViewCreated before any purchase starts observing it.
     */
    private lateinit var mainActivityViewModel: MainActivityViewModel
    /**
     * Assigned only in showUpgradingToPremiumDialog, which the success branch calls before
     * starting the profile update, so the update's result handlers can reach it.
     */
    private lateinit var premiumUpgradeDialog: MaterialDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetching from the activity's provider returns the same instance the activity holds; with
        // no attached activity the fragment throws instead of continuing without payment results.
        activity?.let {
            mainActivityViewModel = ViewModelProviders.of(it).get(MainActivityViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        //Profile View
        val user = FirebaseUtils.getCurrentUser()
        // If photoUrl is null, toString gives the text "null", and that is what loadUrl receives.
        ivProfile.loadUrl(user?.photoUrl.toString())
        Timber.d("Photo Url : ${user?.photoUrl}")
        tvNameProfile.text = user?.displayName
        tvEmailProfile.text = user?.email

        //Navigation View
        setupNavigationView()

        //Plan View
        if (UserPref.isPremiumUser) {
            // The buy menu item stays visible only on the free branch.
            setupPremiumPlanViews()
        } else {
            setupFreePlanViews()
        }
    }

    private fun setupFreePlanViews() {
        //preloading the payment activity
        Checkout.preload(context)

        tvPlanValueProfile.text = getString(R.string.text_plan_free_desc)
        ivPremiumProfile.makeGone()
    }

    private fun setupPremiumPlanViews() {
        val dateFormat = SimpleDateFormat("dd MMMM, yyyy")
        // planEndDate is read as epoch milliseconds and rendered as day, full month name and year
        // in the device's default locale.
        val planEndDate = dateFormat.format(Date(UserPref.planEndDate))
        tvPlanValueProfile.text = getString(R.string.text_plan_premium_desc, planEndDate)
        ivPremiumProfile.makeVisible()
        // Hides the buy entry so a premium user cannot start another purchase; it runs again after
        // a successful upgrade.
        nvProfile.menu.findItem(R.id.navItemBuyPremiumProfile).isVisible = false
    }

    private fun setupNavigationView() {
        nvProfile.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                // Does nothing if the fragment has no context at that moment.
                R.id.navItemAboutUsProfile -> context?.openUrl(aboutUsUrl)
                R.id.navItemDownloadsProfile -> findNavController().navigate(R.id.action_profileFragment_to_downloadsFragment)
                R.id.navItemBuyPremiumProfile -> showPurchaseDialog()
                R.id.navItemLogoutProfile -> {
                    // The session is cleared first, then the activity is closed rather than
                    // navigating elsewhere.
                    FirebaseUtils.logoutUser(context!!)
                    activity?.finish()
                }
                R.id.navItemHelpProfile -> findNavController().navigate(R.id.action_profileFragment_to_helpFragment)
                R.id.navItemTests -> findNavController().navigate(R.id.action_profileFragment_to_testsSubjectsFragment)
            }
            // Returning true for every item, including unknown ids, marks the selection as
            // handled.
            true
        }
    }

    private fun showPurchaseDialog() {
        // List order must match the indices in the selection handler below, since the amount is
        // chosen by index and not by text.
        val items = listOf(
            getString(R.string.text_premium_one_months),
            getString(R.string.text_premium_three_months),
            getString(R.string.text_premium_six_months_plan1),
            getString(R.string.text_premium_six_months_plan2),
            getString(R.string.text_premium_nine_months),
            getString(R.string.text_premium_annual_plan1),
            getString(R.string.text_premium_annual_plan2)
        )
        MaterialDialog(context!!).show {
            title(R.string.dialog_buy_premium_title)
            // With a positive button present, the single-choice callback fires when Buy is
            // pressed, not when a row is tapped.
            listItemsSingleChoice(items = items) { _, index, text ->
                // amounts are in paisas
                when (index) {
                    0 -> {
                        // The chosen plan label is stored before checkout opens, so it is already
                        // set when the payment result arrives.
                        UserPref.planSelected = getString(R.string.text_premium_one_months)
                        // Amounts are strings in the smallest currency unit, so "50000" paisas is
                        // 500 INR.
                        startPaymentFlow("50000", text)
                    }
                    1 -> {
                        UserPref.planSelected = getString(R.string.text_premium_three_months)
                        startPaymentFlow("100000", text)
                    }
                    2 -> {
                        UserPref.planSelected = getString(R.string.text_premium_six_months_plan1)
                        startPaymentFlow("199900", text)
                    }
                    3 -> {
                        UserPref.planSelected = getString(R.string.text_premium_six_months_plan2)
                        startPaymentFlow("249900", text)
                    }
                    4 -> {
                        UserPref.planSelected = getString(R.string.text_premium_nine_months)
                        startPaymentFlow("270000", text)
                    }
                    5 -> {
                        UserPref.planSelected = getString(R.string.text_premium_annual_plan1)
                        startPaymentFlow("300000", text)
                    }
                    6 -> {
                        UserPref.planSelected = getString(R.string.text_premium_annual_plan2)
                        startPaymentFlow("350000", text)
                    }
                }
            }
            positiveButton(R.string.btn_buy)
            // Cancel dismisses without calling the selection callback, so no plan is stored and no
            // payment starts.
            negativeButton(R.string.btn_cancel) { dismiss() }
        }
    }

    /**
     * Builds the checkout options from the app name, the selected plan's text, INR and the amount,
     * then hands them to Razorpay.
     */
    private fun startPaymentFlow(paymentAmountInPaisas: String, planDesc: CharSequence) {
        //Observer Payment LiveData
        observePaymentLiveData()
        val checkout = Checkout()
        checkout.setImage(R.mipmap.app_icon_round)
        try {
            val obj = JSONObject()
            obj.put("name", getString(R.string.app_name))
            obj.put("description", planDesc)
            obj.put("currency", "INR")
            obj.put("amount", paymentAmountInPaisas)

            // Any exception from building the JSON or opening checkout is only logged; the user
            // gets no message.
            checkout.open(activity, obj)
        } catch (e: Exception) {
            Timber.e("Error in starting Razorpay Checkout $e")
        }
    }

    private fun observePaymentLiveData() {
        // Tied to the fragment's lifecycle, so updates stop once the fragment is destroyed.
        mainActivityViewModel.paymentLiveData.observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    //show buying to premium dialog
                    showUpgradingToPremiumDialog()
                    //process the successful payment
                    observeProfileLiveData(result.data as String)
                }
                is Result.Loading -> {}
                is Result.Error -> {
                    //show error message
                    Snackbar.make(
                        clProfile,
                        result.errorMessage,
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    /**
     * Hands the payment id to the view model and reacts to the LiveData it returns; Loading leaves
     * the progress dialog unchanged.
     */
    private fun observeProfileLiveData(razorpayPaymentId: String) {
        profileViewModel.onPaymentSuccessful(context!!, razorpayPaymentId)
            .observe(this, Observer { result ->
                when (result) {
                    is Result.Loading -> {
                        //do nothing
                    }
                    is Result.Success -> {
                        //show success message
                        premiumUpgradeDialog.pbDialogUpgradingToPremium.makeGone()
                        // Switches the dialog from its spinner to the success animation and
                        // message, then shows the dismiss button, which is the only way to close
                        // it.
                        premiumUpgradeDialog.lavDialogUpgradingToPremium.makeVisible()
                        premiumUpgradeDialog.lavDialogUpgradingToPremium.playAnimation()
                        premiumUpgradeDialog.tvDescDialogUpgradingToPremium.text =
                            getString(R.string.text_account_upgrade_success)
                        premiumUpgradeDialog.btnDismissDialogUpgradingToPremium.makeVisible()
                        // Refreshes the plan text, badge and buy item without recreating the view.
                        setupPremiumPlanViews()
                    }
                    is Result.Error -> {
                        // On failure the dialog is closed first so the snackbar is visible on the
                        // profile layout.
                        premiumUpgradeDialog.dismiss()
                        //show error message
                        Snackbar.make(
                            clProfile,
                            clProfile.resources.getString(R.string.error_upgrding_to_premium),
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }

    private fun showUpgradingToPremiumDialog() {
        // Outside touches and automatic dismissal are turned off, so the user stays in the dialog
        // until the upgrade result arrives.
        premiumUpgradeDialog = MaterialDialog(context!!).show {
            customView(R.layout.dialog_upgrading_to_premium)
            cancelOnTouchOutside(false)
            noAutoDismiss()
        }
        // The button is wired immediately but becomes visible only in the success branch.
        premiumUpgradeDialog.btnDismissDialogUpgradingToPremium.setOnClickListener {
            premiumUpgradeDialog.dismiss()
        }
    }

}
