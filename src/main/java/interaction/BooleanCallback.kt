/*
 * Single-method callback that delivers one boolean result, usable as a lambda.
 */
package interaction

fun interface BooleanCallback {
    fun onResult(value: Boolean)
}
