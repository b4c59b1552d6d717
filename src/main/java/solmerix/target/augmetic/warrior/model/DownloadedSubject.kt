/*
 * Value holder pairing a subject's display name and database name with a video count.
 */
package solmerix.target.augmetic.warrior.model

data class DownloadedSubject(val subjectAppName: String, val subjectDbName: String, val numberOfVideos: Int)
