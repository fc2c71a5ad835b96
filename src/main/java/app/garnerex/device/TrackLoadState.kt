/*
 * Sealed outcomes of a track load: an error, items in two success variants, or in-progress flagged
 * as retry or not.
 */
package app.garnerex.device

sealed class TrackLoadState {
    data class Error(val error: ErrorResult) : TrackLoadState()
    data class Success(val trackList: List<BrowserItem>) : TrackLoadState()
    data class SuccessLoadMore(val trackList: List<BrowserItem>) : TrackLoadState()
    data class InProgress(val isRetry: Boolean) : TrackLoadState()
}
