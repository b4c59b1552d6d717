/*
 * Wraps Firebase sign-in state: the current user is read fresh from the FirebaseAuth instance on
 * every access, so it is never cached here.
 */
package solmerix.target.augmetic.warrior.utils

import android.content.Context
import solmerix.target.augmetic.warrior.activity.LoginActivity
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

object FirebaseUtils {

    val currentUser: FirebaseUser? @JvmName("currentUser") get() = getCurrentUser()

    fun getCurrentUser(): FirebaseUser? {
        return FirebaseAuth.getInstance().currentUser
    }

    fun logoutUser(context: Context) {
        AuthUI.getInstance().signOut(context)
            .addOnCompleteListener {
                LoginActivity.startActivity(context)
            }
    }
}
