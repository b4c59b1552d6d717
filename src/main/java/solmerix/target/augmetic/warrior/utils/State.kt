/*
 * Sealed result wrapper with three cases: loading, success carrying data, or error carrying a
 * message. The covariant T lets a State<Sub> serve as a State<Super>.
 */
package solmerix.target.augmetic.warrior.utils

sealed class State<out T> {

    class Loading<out T> : State<T>()

    data class Success<out T>(val data: T) : State<T>()

    data class Error<out T>(val message: String) : State<T>()

    companion object {

        fun <T> loading() = Loading<T>()

        fun <T> success(data: T) = Success(data)

        fun <T> error(message: String) = Error<T>(message)
    }

}
