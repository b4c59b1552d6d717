/*
 * Hosts the navigation graph with a toolbar and bottom navigation, and receives Razorpay payment
 * callbacks. The toolbar and the bottom bar both follow the same NavController. Payment results go
 * to MainActivityViewModel, and null responses or IDs are dropped before reaching it.
 */
package solmerix.target.augmetic.warrior.activity

import aculix.core.base.BaseActivity
import android.os.Bundle
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.viewmodel.MainActivityViewModel
import com.razorpay.PaymentResultListener
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class MainActivity : BaseActivity(), PaymentResultListener {

    private val viewModel : MainActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Reads the premium flag from UserPref and logs it.
        Timber.e("Is user premium: ${UserPref.isPremiumUser}")

        val navController = findNavController(R.id.navHostFragment)
        setSupportActionBar(toolbar)

        // On these five destinations the toolbar shows no Up arrow. With no drawer there is no
        // menu icon, and the fallback listener returns false, so Up beyond the graph does nothing
        // more.
        val appBarConfiguration = AppBarConfiguration
                .Builder(
                    setOf(
                        R.id.latestVideoFragment,
                        R.id.subjectsFragment,
                        R.id.studyMaterialFragment,
                        R.id.profileFragment,
                        R.id.testsSubjectsFragment
                    )
                )
                .setDrawerLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        toolbar.setupWithNavController(navController, appBarConfiguration)

        // Selecting an item navigates to the destination whose id matches that item's menu id.
        bottomNavigationView.setupWithNavController(navController)
    }

    /**
     * The error code is ignored, and only the response text reaches the view model.
     */
    override fun onPaymentError(code: Int, response: String?) {
        response?.let {
            viewModel.onPaymentError(it)
        }
    }

    /**
     * Only a non-null payment ID is passed on to the view model.
     */
    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        razorpayPaymentID?.let {
            viewModel.onPaymentSuccessful(it)
        }
    }
}
