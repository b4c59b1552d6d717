/*
 * Sign-in stand-in for FirebaseUI Auth (not served by any registry here; a sign-in service is not
 * rebuilt). The sign-in intent opens no screen of its own: its result comes from whoever answers
 * the caller's startActivityForResult, as the real sign-in screen would, with
 * IdpResponse.toIntent() for an error and the signed-in user set through FirebaseAuth.signIn.
 */
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    class IdpConfig private constructor(val providerId: String) {
        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }
    }

    inner class SignInIntentBuilder {
        private val intent = Intent(ACTION_SIGN_IN)

        fun setAvailableProviders(providers: List<IdpConfig>) = apply {
            intent.putExtra(EXTRA_PROVIDERS, providers.map { it.providerId }.toTypedArray())
        }

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = apply {
            intent.putExtra(EXTRA_TOS_URL, tosUrl).putExtra(EXTRA_PRIVACY_URL, privacyPolicyUrl)
        }

        fun setIsSmartLockEnabled(enabled: Boolean) = apply {
            intent.putExtra(EXTRA_SMART_LOCK, enabled)
        }

        fun build(): Intent = Intent(intent)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    /**
     * This stub clears only its own FirebaseAuth user and returns a task that has already
     * finished, whereas FirebaseUI also signs out of the identity providers and completes its task
     * later.
     */
    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_PROVIDERS = "providers"
        const val EXTRA_TOS_URL = "tos_url"
        const val EXTRA_PRIVACY_URL = "privacy_url"
        const val EXTRA_SMART_LOCK = "smart_lock"

        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}

object ErrorCodes {
    const val UNKNOWN_ERROR = 0
    const val NO_NETWORK = 1
}

class FirebaseUiException(val errorCode: Int) : Exception("Sign-in error $errorCode")

/** The sign-in screen's answer: null error on success. */
class IdpResponse(val error: FirebaseUiException?) {

    fun toIntent(): Intent = Intent().putExtra(EXTRA_ERROR_CODE, error?.errorCode ?: NO_ERROR)

    companion object {
        private const val EXTRA_ERROR_CODE = "error_code"
        private const val NO_ERROR = -1

        /** Null when the user backed out of the sign-in screen, which returns no data. */
        @JvmStatic
        fun fromResultIntent(data: Intent?): IdpResponse? {
            if (data == null || !data.hasExtra(EXTRA_ERROR_CODE)) return null
            val code = data.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR)
            return IdpResponse(if (code == NO_ERROR) null else FirebaseUiException(code))
        }
    }
}
