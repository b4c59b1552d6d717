/*
 * Fetches download URLs for a video id through the repository and publishes each stage as a State
 * on LiveData for the UI. Only one request is active at a time: a new call cancels the previous
 * coroutine, so a stale response cannot overwrite a newer one.
 */
package solmerix.target.augmetic.warrior.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import solmerix.target.augmetic.warrior.model.VimeoDownloadUrl
import solmerix.target.augmetic.warrior.repository.LatestVideoRepository
import solmerix.target.augmetic.warrior.utils.Constants
import solmerix.target.augmetic.warrior.utils.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LatestVideoViewModel(private val latestVideoRepository: LatestVideoRepository) :
    ViewModel() {
    private var _downloadUrlsLiveData: MutableLiveData<State<VimeoDownloadUrl>> = MutableLiveData()
    val downloadUrlsLiveData: LiveData<State<VimeoDownloadUrl>> get() = _downloadUrlsLiveData
    private var downloadJob: Job? = null

    fun getDownloadUrls(vimeoId: String) {
        // Cancelling first means that when several ids are requested quickly, only the last
        // request can publish.
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            try {
                // Loading can be set through value directly because viewModelScope runs on the
                // main dispatcher.
                _downloadUrlsLiveData.value = State.loading()
                val response = latestVideoRepository.getDownloadUrls(vimeoId)
                if (response.isSuccessful) {
                    _downloadUrlsLiveData.value = State.success(response.body()!!)
                } else {
                    _downloadUrlsLiveData.value = State.error(response.message())
                }
            } catch (e: CancellationException) {
                // A cancelled request (a newer one replaced it) publishes nothing.
                throw e
            } catch (e: Exception) {
                // Any other exception thrown during the call is reported with the fixed
                // ERROR_NO_INTERNET message.
                _downloadUrlsLiveData.value =
                    State.error(Constants.ERROR_NO_INTERNET)
            }
        }
    }
}
