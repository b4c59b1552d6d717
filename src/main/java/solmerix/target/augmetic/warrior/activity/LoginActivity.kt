/*
 * Runs Google sign-in through FirebaseUI, then waits for the view model to confirm the account
 * before opening the main screen. A tap on the login button shows a progress bar and launches the
 * sign-in intent with request code rcSignIn. onActivityResult handles the outcome, and it starts
 * observing the view model's live data only on RESULT_OK. That live data either opens MainActivity
 * or reports an error. Every failure branch hides the progress bar again and restores the button
 * label.
 */
package solmerix.target.augmetic.warrior.activity

import aculix.core.base.BaseActivity
import aculix.core.extensions.copyTextToClipboard
import aculix.core.extensions.getDeviceId
import aculix.core.extensions.hideProgressBar
import aculix.core.extensions.showProgressBar
import aculix.core.extensions.toast
import aculix.core.helper.Result
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.utils.FirebaseUtils
import solmerix.target.augmetic.warrior.viewmodel.LoginViewModel
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_login.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class LoginActivity : BaseActivity() {

    /**
     * Request code that onActivityResult compares against to recognise the result of the sign-in
     * intent.
     */
    private val rcSignIn = 123
    private val viewModel: LoginViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        btnLogin.setOnClickListener {
            // The progress bar stays visible until a result arrives, and each outcome branch in
            // onActivityResult and the observer hides it.
            btnLogin.showProgressBar(pbLogin)
            startLoginFlow()
        }

        // Copies the device id to the clipboard and passes the string shown as confirmation.
        tvHelpLogin.setOnClickListener {
            copyTextToClipboard(
                getDeviceId(),
                getString(R.string.text_device_id_copied)
            )
        }
    }

    /**
     * Function to start login flow
     */
    private fun startLoginFlow() {
        // Google is the only provider offered, so the sign-in screen shows a single option.
        val providers = listOf(AuthUI.IdpConfig.GoogleBuilder().build())

        // The result comes back through onActivityResult under rcSignIn. Smart Lock is disabled,
        // so FirebaseUI does not save or offer stored credentials.
        startActivityForResult(
            AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(providers)
                    .setTosAndPrivacyPolicyUrls(
                            "http://policy.example/#pp",
                            "http://policy.example/#pp"
                    )
                    .setIsSmartLockEnabled(false)
                    .build(),
            rcSignIn
        )
    }

    /**
     * Function to observe live data of login
     */
    private fun observeLoginLiveData() {
        // Called only after a successful sign-in result, and each call adds another observer tied
        // to this activity's lifecycle.
        viewModel.onAuthenticationSuccessful(this)
            .observe(this, Observer {
                when (it) {
                    is Result.Success -> {
                        btnLogin.hideProgressBar(pbLogin, getString(R.string.btn_login_google))
                        startActivity(Intent(this, MainActivity::class.java))
                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return here.
                        finish()
                    }
                    is Result.Error -> {
                        btnLogin.hideProgressBar(pbLogin, getString(R.string.btn_login_google))
                        toast(it.errorMessage)
                        Timber.e(it.errorMessage)
                        // The error is recognised by comparing its message with a string resource.
                        // On a device-id mismatch the user is signed out and the screen closes,
                        // while other errors leave the user here to try again.
                        if (it.errorMessage == getString(R.string.error_different_device_id)) {
                            FirebaseUtils.logoutUser(this)
                            finish()
                        }
                    }
                    is Result.Loading -> {
                        // Loading changes nothing on screen, because the progress bar is already
                        // showing from the button tap.
                        Timber.d("Loading..")
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == rcSignIn) {

            // A null response together with a non-OK result code means the user left the flow
            // without signing in.
            val response = IdpResponse.fromResultIntent(data)

            if (resultCode == Activity.RESULT_OK) {
                observeLoginLiveData()
            } else {
                if (response == null) {
                    btnLogin.hideProgressBar(pbLogin, getString(R.string.btn_login_google))
                    Snackbar.make(clLogin, clLogin.resources.getString(R.string.text_sign_in_canceled), Snackbar.LENGTH_LONG)
                            .show()
                    return
                }

                // A network error gets its own message, and any other error code falls through to
                // the generic message below.
                if (response.error!!.errorCode == ErrorCodes.NO_NETWORK) {
                    btnLogin.hideProgressBar(pbLogin, getString(R.string.btn_login_google))
                    Snackbar.make(clLogin, clLogin.resources.getString(R.string.text_no_internet_connection), Snackbar.LENGTH_LONG)
                            .show()
                    return
                }

                btnLogin.hideProgressBar(pbLogin, getString(R.string.btn_login_google))
                Snackbar.make(clLogin, clLogin.resources.getString(R.string.error_unknown), Snackbar.LENGTH_LONG)
                        .show()
            }
        }
    }

    companion object {
        fun startActivity(context: Context?) {
            // A null context does nothing, and no extras are passed to the login screen.
            context?.startActivity(Intent(context, LoginActivity::class.java))
        }
    }
}
