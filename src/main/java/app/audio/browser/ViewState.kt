/*
 * Four singleton screen states; being sealed keeps a when over them exhaustive.
 */
package app.audio.browser

sealed class ViewState {
    object Loading : ViewState()
    object Error : ViewState()
    object Empty : ViewState()
    object Idle : ViewState()
}
