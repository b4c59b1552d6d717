/*
 * Persists the premium flag, chosen plan and plan end date through Kotpref.
 */
package solmerix.target.augmetic.warrior.sharedpref

import com.chibatching.kotpref.KotprefModel

object UserPref : KotprefModel() {
    var isPremiumUser by booleanPref(false)
    var planSelected by stringPref()
    var planEndDate by longPref(0L)
}
