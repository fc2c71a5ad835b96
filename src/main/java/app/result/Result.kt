/*
 * Sealed outcome that holds either a value or an exception. Failure is typed Result<Nothing>, so
 * covariance lets it fit any Result<R>.
 */
package app.result

sealed class Result<out R> {

    data class Success<T>(val data: T) : Result<T>() {
        override fun toString(): String {
            return "Success(data=$data)"
        }
    }

    data class Failure(val exception: Exception) : Result<Nothing>() {
        override fun toString(): String {
            return "Error(exception=$exception)"
        }
    }

    override fun toString(): String {
        return when (this) {
            is Success -> "Success[data=$data]"
            is Failure -> "Error[exception=$exception]"
        }
    }
}
