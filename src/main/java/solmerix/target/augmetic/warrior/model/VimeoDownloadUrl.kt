/*
 * Gson target for a response that carries a status and message, and may carry download URLs per
 * resolution when data is present.
 */
package solmerix.target.augmetic.warrior.model

import com.google.gson.annotations.SerializedName

data class VimeoDownloadUrl(
    val data: Data?,
    val message: String,
    val status: Int
) {
    data class Data(
        @SerializedName("1080p") val tenEightyP: String?,
        @SerializedName("360p") val threeSixtyP: String?,
        @SerializedName("480p") val fourEightyP: String?,
        @SerializedName("720p") val sevenTwentyP: String?
    )
}
