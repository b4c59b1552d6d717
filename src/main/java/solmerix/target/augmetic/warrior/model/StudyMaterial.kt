/*
 * Value holder pairing a study material's display name and database name with an icon id.
 */
package solmerix.target.augmetic.warrior.model

data class StudyMaterial(val appName: String, val dbName:String, val icon: Int)
