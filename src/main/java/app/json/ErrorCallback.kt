/*
 * Callback that receives a Throwable when an operation fails.
 */
package app.json

fun interface ErrorCallback {
    fun onError(throwable: Throwable)
}
