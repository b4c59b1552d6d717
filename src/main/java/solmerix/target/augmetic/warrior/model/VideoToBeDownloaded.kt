/*
 * Groups one download URL with the video and subject names; every field is required.
 */
package solmerix.target.augmetic.warrior.model

data class VideoToBeDownloaded(
    val name: String,
    val downloadUrl: String,
    val subjectName: String
)
