/*
 * Holds the two string arguments a subject videos screen receives and converts them to and from a
 * Bundle: toBundle writes both under fixed keys, and fromBundle reads them back under those same
 * keys.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class SubjectVideosFragmentArgs(
  val subjectAppName: String,
  val subjectDbName: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("subjectAppName", this.subjectAppName)
    result.putString("subjectDbName", this.subjectDbName)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): SubjectVideosFragmentArgs {
      // Sets the bundle's class loader to this class's loader before any value is read.
      bundle.classLoader = SubjectVideosFragmentArgs::class.java.classLoader
      val __subjectAppName : String?
      if (bundle.containsKey("subjectAppName")) {
        __subjectAppName = bundle.getString("subjectAppName")
        if (__subjectAppName == null) {
          throw IllegalArgumentException("Argument \"subjectAppName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"subjectAppName\" is missing and does not have an android:defaultValue")
      }
      val __subjectDbName : String?
      if (bundle.containsKey("subjectDbName")) {
        __subjectDbName = bundle.getString("subjectDbName")
        if (__subjectDbName == null) {
          throw IllegalArgumentException("Argument \"subjectDbName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"subjectDbName\" is missing and does not have an android:defaultValue")
      }
      // Both values were checked for null above, so they are passed on as String.
      return SubjectVideosFragmentArgs(__subjectAppName, __subjectDbName)
    }
  }
}
