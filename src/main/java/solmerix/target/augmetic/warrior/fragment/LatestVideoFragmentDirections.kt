/*
 * Builds the navigation action from the latest video screen to the profile screen, which carries
 * no arguments; the class itself cannot be instantiated.
 */
package solmerix.target.augmetic.warrior.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import solmerix.target.augmetic.warrior.R

class LatestVideoFragmentDirections private constructor() {
  companion object {
    fun actionLatestVideoFragmentToProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_latestVideoFragment_to_profileFragment)
  }
}
