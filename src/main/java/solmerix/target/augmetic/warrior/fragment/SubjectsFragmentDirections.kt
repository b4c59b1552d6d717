/*
 * Builds navigation directions out of the subjects screen: a video action carrying two string
 * arguments in a Bundle, and a profile action carrying none. The private constructor leaves the
 * companion factories as the only way to get either action.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import solmerix.target.augmetic.warrior.R

class SubjectsFragmentDirections private constructor() {
  private data class ActionSubjectsFragmentToSubjectsVideoFragment(
    val subjectAppName: String,
    val subjectDbName: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_subjectsFragment_to_subjectsVideoFragment

    /**
     * Builds a new Bundle on each call, with keys spelled exactly as the two properties.
     */
    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("subjectAppName", this.subjectAppName)
        result.putString("subjectDbName", this.subjectDbName)
        return result
      }
  }

  companion object {
    fun actionSubjectsFragmentToSubjectsVideoFragment(subjectAppName: String, subjectDbName: String): NavDirections =
        ActionSubjectsFragmentToSubjectsVideoFragment(subjectAppName, subjectDbName)

    fun actionSubjectsFragmentToProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_subjectsFragment_to_profileFragment)
  }
}
