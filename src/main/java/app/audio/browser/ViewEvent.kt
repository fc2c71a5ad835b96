/*
 * Lists the user and playback inputs the browser screen can raise as a sealed hierarchy;
 * singletons stand for inputs with no data, and data classes carry the category, query, load state
 * or track each input needs.
 */
package app.audio.browser

import app.garnerex.device.BrowserItem
import app.garnerex.device.TrackLoadState
import audio.browser.AudioTrack2

sealed class ViewEvent {
    object Dismiss : ViewEvent()
    /**
     * replaceExisting defaults to false here, whereas ViewAction.OpenCategory requires the caller
     * to pass it.
     */
    data class OpenCategory(
        val data: BrowserItem.Category2,
        val replaceExisting: Boolean = false
    ) : ViewEvent()
    object Back : ViewEvent()
    object Refresh : ViewEvent()
    data class PerformSearch(val query: String) : ViewEvent()
    object Stop : ViewEvent()
    object ClearSearch : ViewEvent()
    data class SetLoadingStatus(val status: TrackLoadState) : ViewEvent()
    data class TogglePlayback(val track: AudioTrack2) : ViewEvent()
    object Previous : ViewEvent()
    object Retry : ViewEvent()
    object Skip : ViewEvent()
    object Next : ViewEvent()
    /**
     * Carries categoryTitle, which ViewAction.StartDownloadingTrack does not.
     */
    data class StartDownloadingTrack(
        val track: AudioTrack2,
        val categoryTitle: String
    ) : ViewEvent()
    data class FinishDownloadingTrack(val track: AudioTrack2) : ViewEvent()
    object Pause : ViewEvent()
    object Play : ViewEvent()
    object Cancel : ViewEvent()
    object Reset : ViewEvent()
}
