/*
 * Carries the two string arguments PdfFragment receives through navigation and converts them to
 * and from a Bundle under keys equal to the property names. toBundle writes both values, and
 * fromBundle requires both keys to be present and non-null, throwing IllegalArgumentException
 * otherwise. PdfFragment reads only studyMaterialDbName, for its Firestore path.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle

import androidx.navigation.NavArgs

import kotlin.jvm.JvmStatic

data class PdfFragmentArgs(
    val studyMaterialAppName: String,
    val studyMaterialDbName: String
) : NavArgs {
    /**
     * These keys must match the ones fromBundle reads, or the round trip fails.
     */
    fun toBundle() = Bundle().apply {
        putString("studyMaterialAppName", this@PdfFragmentArgs.studyMaterialAppName)
        putString("studyMaterialDbName", this@PdfFragmentArgs.studyMaterialDbName)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PdfFragmentArgs {
            // Sets the class loader before any read, so the bundle unparcels with this app's
            // classes.
            bundle.setClassLoader(PdfFragmentArgs::class.java.classLoader)
            val __studyMaterialAppName : String?
            if (bundle.containsKey("studyMaterialAppName")) {
                __studyMaterialAppName = bundle.getString("studyMaterialAppName")
                if (__studyMaterialAppName == null) {
                    throw IllegalArgumentException("Argument \"studyMaterialAppName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"studyMaterialAppName\" is missing and does not have an android:defaultValue")
            }
            val __studyMaterialDbName : String?
            if (bundle.containsKey("studyMaterialDbName")) {
                __studyMaterialDbName = bundle.getString("studyMaterialDbName")
                if (__studyMaterialDbName == null) {
                    throw IllegalArgumentException("Argument \"studyMaterialDbName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"studyMaterialDbName\" is missing and does not have an android:defaultValue")
            }
            // Both values have passed their null checks, so smart casts let them fill the non-null
            // constructor parameters.
            return PdfFragmentArgs(__studyMaterialAppName, __studyMaterialDbName)
        }
    }
}
