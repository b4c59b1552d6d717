/*
 * Offers two navigation steps out of the test subjects screen: to the tests screen with an app
 * name and a database name, or to the profile screen with no arguments. The private constructor
 * leaves the companion factories as the only entry point.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import solmerix.target.augmetic.warrior.R

class TestsSubjectsFragmentDirections private constructor() {
  private data class ActionTestsSubjectsFragmentToTestsFragment(
    val testSubjectAppName: String,
    val testSubjectDbName: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_testsSubjectsFragment_to_testsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // These keys are the ones TestsFragmentArgs.fromBundle requires, so both values must arrive
      // there non-null.
      result.putString("testSubjectAppName", this.testSubjectAppName)
      result.putString("testSubjectDbName", this.testSubjectDbName)
      return result
    }
  }

  companion object {
    fun actionTestsSubjectsFragmentToTestsFragment(testSubjectAppName: String,
        testSubjectDbName: String): NavDirections =
        ActionTestsSubjectsFragmentToTestsFragment(testSubjectAppName, testSubjectDbName)

    fun actionTestsSubjectsFragmentToProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_testsSubjectsFragment_to_profileFragment)
  }
}
