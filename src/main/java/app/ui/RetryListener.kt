/*
 * Single-method callback for a retry action.
 */
package app.ui

interface RetryListener {
    fun onRetry()
}
