/*
 * Fetches download URLs for a Vimeo id through the repository and publishes loading, success or
 * error states on one LiveData for observers. Each new request cancels the previous coroutine, so
 * at most one fetch runs at a time.
 */
package solmerix.target.augmetic.warrior.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import solmerix.target.augmetic.warrior.model.VimeoDownloadUrl
import solmerix.target.augmetic.warrior.repository.SubjectVideosRepository
import solmerix.target.augmetic.warrior.utils.Constants
import solmerix.target.augmetic.warrior.utils.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SubjectVideosViewModel(
    private val repository: SubjectVideosRepository
) : ViewModel() {
    private var _downloadUrlsLiveData = MutableLiveData<State<VimeoDownloadUrl>>()
    val downloadUrlsLiveData get() : LiveData<State<VimeoDownloadUrl>> = _downloadUrlsLiveData

    private var downloadJob: Job? = null

    fun getDownloadUrls(vimeoId:String) {
        // Only the latest request should publish its result.
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            try {
                // Observers see loading before the repository call suspends.
                _downloadUrlsLiveData.value = State.loading()
                val response = repository.getDownloadUrls(vimeoId)
                if (response.isSuccessful) {
                    // A null body throws here and is caught below, so it also reports the
                    // no-internet error.
                    _downloadUrlsLiveData.value = State.success(response.body()!!)
                } else {
                    // Non-2xx responses publish the HTTP status message, not the body.
                    _downloadUrlsLiveData.value = State.error(response.message())
                }
            } catch (e: CancellationException) {
                // A cancelled request (a newer one replaced it) publishes nothing.
                throw e
            } catch (e: Exception) {
                // Any other exception thrown in the block maps to the fixed no-internet message.
                _downloadUrlsLiveData.value =
                    State.error(Constants.ERROR_NO_INTERNET)
            }
        }
    }
}
