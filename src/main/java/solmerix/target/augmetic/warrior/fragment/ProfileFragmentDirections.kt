/*
 * Supplies navigation directions out of the profile screen: each companion function wraps one
 * action id in an ActionOnlyNavDirections, which carries no arguments.
 */
package solmerix.target.augmetic.warrior.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import solmerix.target.augmetic.warrior.R

/**
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class ProfileFragmentDirections private constructor() {
    companion object {
        fun actionProfileFragmentToTestsSubjectsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_testsSubjectsFragment)

        fun actionProfileFragmentToDownloadsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_downloadsFragment)

        fun actionProfileFragmentToHelpFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_helpFragment)
    }
}
