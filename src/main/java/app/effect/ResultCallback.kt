/*
 * Callback pair that reports either a string result or a string error.
 */
package app.effect

interface ResultCallback {
    fun onSuccess(result: String)
    fun onFailure(error: String)
}
