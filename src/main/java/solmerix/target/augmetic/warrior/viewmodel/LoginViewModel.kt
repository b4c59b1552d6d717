/*
 * Uploads user details after authentication and reports progress as a Result on LiveData. Each
 * call launches a new coroutine and returns the same LiveData, which emits Loading and then the
 * repository's result.
 */
package solmerix.target.augmetic.warrior.viewmodel

import aculix.core.helper.Result
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import solmerix.target.augmetic.warrior.activity.LoginActivity
import solmerix.target.augmetic.warrior.repository.LoginRepository
import kotlinx.coroutines.launch

class LoginViewModel(private val repo: LoginRepository) : ViewModel() {

    private val _loginLiveData = MutableLiveData<Result>()
    private val loginLiveData: LiveData<Result>
        get() = _loginLiveData

    fun onAuthenticationSuccessful(context: LoginActivity): LiveData<Result> {
        viewModelScope.launch {
            _loginLiveData.value = Result.Loading
            _loginLiveData.value = repo.uploadUserDetails(context)
        }
        return loginLiveData
    }

}
