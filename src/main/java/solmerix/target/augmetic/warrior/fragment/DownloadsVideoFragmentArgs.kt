/*
 * Holds the one required subjectName navigation argument for the downloads video screen and
 * converts it to and from a Bundle under the key "subjectName", with no default value.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle

import androidx.navigation.NavArgs

data class DownloadsVideoFragmentArgs(val subjectName: String) : NavArgs {

  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("subjectName", this.subjectName)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DownloadsVideoFragmentArgs {
      // Sets this class's loader on the Bundle before any value is read back from it.
      bundle.classLoader = DownloadsVideoFragmentArgs::class.java.classLoader
      val __subjectName : String?
      if (bundle.containsKey("subjectName")) {
        __subjectName = bundle.getString("subjectName")
        if (__subjectName == null) {
          throw IllegalArgumentException("Argument \"subjectName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"subjectName\" is missing and does not have an android:defaultValue")
      }
      return DownloadsVideoFragmentArgs(__subjectName)
    }
  }
}
