/*
 * Value holder naming a test and its subject, both defaulting to empty strings.
 */
package solmerix.target.augmetic.warrior.model

data class SubjectTest(val name: String = "",
                       val subject_name: String = "")
