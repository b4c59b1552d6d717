/*
 * Wraps the Vimeo download-URL service so a video id yields the raw Retrofit Response. The caller
 * must check its success status and body.
 */
package solmerix.target.augmetic.warrior.repository

import solmerix.target.augmetic.warrior.api.VimeoDownloadUrlService
import solmerix.target.augmetic.warrior.model.VimeoDownloadUrl
import retrofit2.Response

class SubjectVideosRepository(
    private val vimeoDownloadUrlService: VimeoDownloadUrlService
) {

    /** Get Video Download URLs **/
    suspend fun getDownloadUrls(vimeoId: String): Response<VimeoDownloadUrl> {
        return vimeoDownloadUrlService.getDownloadUrls(vimeoId)
    }

}
