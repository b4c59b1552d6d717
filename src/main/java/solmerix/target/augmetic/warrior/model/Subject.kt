/*
 * Value holder pairing a subject's display name and database name with an icon id.
 */
package solmerix.target.augmetic.warrior.model

data class Subject (val appName: String, val dbName: String, val icon: Int) {
}
