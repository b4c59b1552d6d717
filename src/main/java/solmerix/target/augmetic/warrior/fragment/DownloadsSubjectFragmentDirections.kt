/*
 * Builds the navigation action from the subject downloads screen to the downloaded-videos screen,
 * packing the chosen subject name into the argument bundle that the destination reads.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle

import androidx.navigation.NavDirections

import solmerix.target.augmetic.warrior.R

class DownloadsSubjectFragmentDirections private constructor() {
  companion object {
    fun actionDownloadsFragmentToDownloadsVideoFragment(subjectName: String): NavDirections =
        ActionDownloadsFragmentToDownloadsVideoFragment(subjectName)
  }

  private data class ActionDownloadsFragmentToDownloadsVideoFragment(
    val subjectName: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_downloadsFragment_to_downloadsVideoFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The key "subjectName" has to match the argument the receiving fragment reads through its
      // navArgs.
      result.putString("subjectName", this.subjectName)
      return result
    }
  }
}
