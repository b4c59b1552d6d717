/*
 * Records the user's premium status through the repository after a payment succeeds, passing along
 * the payment id.
 */
package solmerix.target.augmetic.warrior.viewmodel

import aculix.core.helper.Result
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import solmerix.target.augmetic.warrior.repository.ProfileRepository
import kotlinx.coroutines.launch

class ProfileViewModel(private val repo: ProfileRepository) : ViewModel() {
    private val _profileLiveData = MutableLiveData<Result>()
    private val profileLiveData: LiveData<Result>
        get() = _profileLiveData

    /**
     * Each call starts its own coroutine without cancelling earlier ones. Every call returns the
     * same LiveData, on which observers see Loading followed by the Result from
     * updateUserPremiumDetails.
     */
    fun onPaymentSuccessful(context: Context, razorpayPaymentId: String): LiveData<Result> {
        viewModelScope.launch {
            _profileLiveData.value = Result.Loading
            _profileLiveData.value = repo.updateUserPremiumDetails(context, razorpayPaymentId)
        }
        return profileLiveData
    }
}
