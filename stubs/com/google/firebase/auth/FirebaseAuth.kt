/*
 * Sign-in stand-in for Firebase Auth (not served by any registry here; a sign-in service is not
 * rebuilt). Nobody is signed in until a test or a try calls signIn(user); signOut clears it.
 */
package com.google.firebase.auth

import android.net.Uri

class FirebaseUser(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?
)

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    /** What a finished sign-in screen leaves behind: this user is now the signed-in one. */
    fun signIn(user: FirebaseUser) {
        currentUser = user
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
