/*
 * Callback receiving a license check's result as one boolean.
 */
package app.config

fun interface LicenseCallback {
    fun onResult(isValid: Boolean)
}
