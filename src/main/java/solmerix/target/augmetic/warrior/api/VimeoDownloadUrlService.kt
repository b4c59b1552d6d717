/*
 * Retrofit endpoint that fetches a VimeoDownloadUrl for one video id.
 */
package solmerix.target.augmetic.warrior.api

import solmerix.target.augmetic.warrior.model.VimeoDownloadUrl
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface VimeoDownloadUrlService {

    /**
     * Relative path, appended to the Retrofit base URL.
     */
    @GET("download")
    suspend fun getDownloadUrls(@Query("vimeo_id") vimeoId: String): Response<VimeoDownloadUrl>
}
