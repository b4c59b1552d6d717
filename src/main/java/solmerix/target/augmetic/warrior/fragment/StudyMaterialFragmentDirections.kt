/*
 * Builds navigation directions out of the study material screen: the PDF action carries two
 * strings in its argument bundle, while the profile action carries none.
 */
package solmerix.target.augmetic.warrior.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import solmerix.target.augmetic.warrior.R

class StudyMaterialFragmentDirections private constructor() {
    /**
     * Being private, it is reached only through the companion factory, and as a data class two
     * instances holding equal strings compare equal.
     */
    private data class ActionStudyMaterialFragmentToPdfFragment(
        val studyMaterialAppName: String,
        val studyMaterialDbName: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_studyMaterialFragment_to_pdfFragment

        /**
         * Builds a fresh Bundle on each call, keyed by the property names.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("studyMaterialAppName", this.studyMaterialAppName)
            result.putString("studyMaterialDbName", this.studyMaterialDbName)
            return result
        }
    }

    companion object {
        fun actionStudyMaterialFragmentToPdfFragment(studyMaterialAppName: String,
                studyMaterialDbName: String): NavDirections =
            ActionStudyMaterialFragmentToPdfFragment(studyMaterialAppName, studyMaterialDbName)

        fun actionStudyMaterialFragmentToProfileFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_studyMaterialFragment_to_profileFragment)
    }
}
