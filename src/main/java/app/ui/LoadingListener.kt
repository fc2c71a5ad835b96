/*
 * Callback told, through a boolean, when loading starts or stops.
 */
package app.ui

interface LoadingListener {
  fun onLoadingChanged(isLoading: Boolean)
}
