/*
 * Single-method callback that hands a Throwable to an observer.
 */
package app.video.export

internal interface ErrorListener {
    fun onError(throwable: Throwable)
}
