/*
 * Carries the three required string arguments of a navigation destination and converts them to and
 * from a Bundle. toBundle writes each value under a key equal to its property name, and fromBundle
 * reads the same keys back. fromBundle rejects any missing or null value, so a bundle made by
 * toBundle always round-trips.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle

import androidx.navigation.NavArgs

data class TestFragmentArgs(
    val testAppName: String,
    val testDbName: String,
    val testName: String
) : NavArgs {
    /**
     * Each value is stored as a String under the same key that fromBundle later checks.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("testAppName", this.testAppName)
        result.putString("testDbName", this.testDbName)
        result.putString("testName", this.testName)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TestFragmentArgs {
            // The class loader is set before any value is read, as Bundle uses it when it
            // unparcels its contents.
            bundle.classLoader = TestFragmentArgs::class.java.classLoader
            val testAppName: String
            // containsKey separates an absent key from a key that maps to null, so each case
            // throws its own IllegalArgumentException message.
            if (bundle.containsKey("testAppName")) {
                testAppName = bundle.getString("testAppName")
                    ?: throw IllegalArgumentException("Argument \"testAppName\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"testAppName\" is missing and does not have an android:defaultValue")
            }

            val testDbName: String
            if (bundle.containsKey("testDbName")) {
                testDbName = bundle.getString("testDbName")
                    ?: throw IllegalArgumentException("Argument \"testDbName\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"testDbName\" is missing and does not have an android:defaultValue")
            }

            val testName: String
            if (bundle.containsKey("testName")) {
                testName = bundle.getString("testName")
                    ?: throw IllegalArgumentException("Argument \"testName\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"testName\" is missing and does not have an android:defaultValue")
            }

            // Only reached when all three keys were present with non-null values.
            return TestFragmentArgs(testAppName, testDbName, testName)
        }
    }
}
