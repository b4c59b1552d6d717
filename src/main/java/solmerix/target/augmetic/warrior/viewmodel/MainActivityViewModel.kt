/*
 * Turns payment callbacks into Result values on paymentLiveData, so observers see the latest
 * outcome. A success carries the payment id, and a failure carries the error message.
 */
package solmerix.target.augmetic.warrior.viewmodel

import aculix.core.helper.Result
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import timber.log.Timber

class MainActivityViewModel : ViewModel() {
    private val _paymentLiveData = MutableLiveData<Result>()
    val paymentLiveData: LiveData<Result>
        get() = _paymentLiveData

    fun onPaymentSuccessful(razorpayPaymentId: String) {
        Timber.e("In viewmodel success")
        _paymentLiveData.value = Result.Success(razorpayPaymentId)
    }

    fun onPaymentError(errorMessage: String) {
        Timber.e("In viewmodel error")
        _paymentLiveData.value = Result.Error(errorMessage)
    }
}
