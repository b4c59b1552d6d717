/*
 * Maps a Firestore video document to a Kotlin object: one URL field per resolution, plus name,
 * subject, thumbnail, timestamp and an optional nested Vimeo id.
 */
package solmerix.target.augmetic.warrior.model

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

@IgnoreExtraProperties
data class Video(
    @get:PropertyName("1080p")
    @set:PropertyName("1080p")
    var tenEightyP: String? = "",
    @get:PropertyName("360p")
    @set:PropertyName("360p")
    var threeSixtyP: String? = "",
    @get:PropertyName("480p")
    @set:PropertyName("480p")
    var fourEightyP: String? = "",
    @get:PropertyName("720p")
    @set:PropertyName("720p")
    var sevenTwentyP: String? = "",
    val name: String = "",
    val stream_url: String = "",
    val subject_name: String = "",
    val thumbnail: String = "",
    val timestamp: Long = 0L,
    val video_id: String = "",
    val vimeo: Vimeo? = null
) {
    /**
     * Read from a nested map in the document; it stays null when that map is absent.
     */
    data class Vimeo(
        val vimeoId: String = ""
    )
}
