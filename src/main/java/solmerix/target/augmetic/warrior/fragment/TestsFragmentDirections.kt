/*
 * Builds the navigation step from the tests screen to a single test screen: the companion factory
 * wraps three strings in a private NavDirections that supplies the action id and a Bundle keyed by
 * each parameter name.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import solmerix.target.augmetic.warrior.R

class TestsFragmentDirections private constructor() {
  private data class ActionTestsFragmentToTestFragment(
    val testAppName: String,
    val testDbName: String,
    val testName: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_testsFragment_to_testFragment

    /**
     * A new Bundle is built on every call, so changing one result leaves this object and later
     * results untouched.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("testAppName", this.testAppName)
      result.putString("testDbName", this.testDbName)
      result.putString("testName", this.testName)
      return result
    }
  }

  companion object {
    fun actionTestsFragmentToTestFragment(
      testAppName: String,
      testDbName: String,
      testName: String
    ): NavDirections = ActionTestsFragmentToTestFragment(testAppName, testDbName, testName)
  }
}
