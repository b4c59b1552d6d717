/*
 * Carries the two required string arguments of the tests screen and converts them to and from a
 * Bundle under the keys testSubjectAppName and testSubjectDbName. toBundle writes both values, and
 * fromBundle reads them back, so a bundle from toBundle rebuilds an equal instance.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class TestsFragmentArgs(
  val testSubjectAppName: String,
  val testSubjectDbName: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("testSubjectAppName", this.testSubjectAppName)
    result.putString("testSubjectDbName", this.testSubjectDbName)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): TestsFragmentArgs {
      // The class loader is set before any read so the bundle unpacks its contents with this
      // class's loader.
      bundle.classLoader = TestsFragmentArgs::class.java.classLoader
      val __testSubjectAppName : String?
      if (bundle.containsKey("testSubjectAppName")) {
        __testSubjectAppName = bundle.getString("testSubjectAppName")
        // A key that is present but holds null fails here with its own message, apart from the
        // missing-key case below; either way IllegalArgumentException is thrown, so no instance is
        // built with a missing value.
        if (__testSubjectAppName == null) {
          throw IllegalArgumentException("Argument \"testSubjectAppName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"testSubjectAppName\" is missing and does not have an android:defaultValue")
      }
      val __testSubjectDbName : String?
      if (bundle.containsKey("testSubjectDbName")) {
        __testSubjectDbName = bundle.getString("testSubjectDbName")
        if (__testSubjectDbName == null) {
          throw IllegalArgumentException("Argument \"testSubjectDbName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"testSubjectDbName\" is missing and does not have an android:defaultValue")
      }
      return TestsFragmentArgs(__testSubjectAppName, __testSubjectDbName)
    }
  }
}
