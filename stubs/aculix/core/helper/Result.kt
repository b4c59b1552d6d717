/*
 * Stand-in for the aculix core library's Result (not served by any registry here): the outcome
 * of a repository call that the view models hand to the screens through LiveData.
 */
package aculix.core.helper

sealed class Result {
    data class Success(val data: Any?) : Result()
    data class Error(val errorMessage: String) : Result()
    object Loading : Result()
}
