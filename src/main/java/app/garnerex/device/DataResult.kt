/*
 * Holds either the data an operation produced or the ErrorResult explaining why it failed.
 */
package app.garnerex.device

sealed class DataResult<T> {
    data class Success<T>(val data: T) : DataResult<T>()
    data class Failure<T>(val error: ErrorResult) : DataResult<T>()
}
