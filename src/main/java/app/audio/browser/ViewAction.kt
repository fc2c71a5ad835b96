/*
 * Lists the operations the browser can carry out as a sealed hierarchy, so a when over ViewAction
 * can cover every case without an else branch.
 */
package app.audio.browser

import app.garnerex.device.BrowserItem
import app.garnerex.device.TrackLoadState
import audio.browser.AudioTrack2
import audio.browser.TrackCategory

sealed class ViewAction {
    data class OpenCategory(
        val data: BrowserItem.Category2,
        val replaceExisting: Boolean
    ) : ViewAction()
    object Refresh : ViewAction()
    data class PerformSearch(val query: String) : ViewAction()
    object Close : ViewAction()
    data class LoadMoreTracks(
        val category: TrackCategory?,
        val status: TrackLoadState
    ) : ViewAction()
    data class SetLoadingStatus(val status: TrackLoadState) : ViewAction()
    data class SetSelectedTrack(val track: AudioTrack2?) : ViewAction()
    data class SetPaused(val isPaused: Boolean) : ViewAction()
    data class StartDownloadingTrack(val track: AudioTrack2) : ViewAction()
    data class FinishDownloadingTrack(val track: AudioTrack2) : ViewAction()
    /**
     * actionToRetry is private, so outside code cannot read the wrapped event from an instance,
     * though it still counts in equals, hashCode and toString.
     */
    data class RetryLastOperation(private val actionToRetry: ViewEvent) : ViewAction()
}
