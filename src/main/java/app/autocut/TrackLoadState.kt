/*
 * Track loading state: idle, loading, or success with a track list.
 */
package app.autocut

sealed class TrackLoadState {
    object Idle : TrackLoadState()
    object Loading : TrackLoadState()
    data class Success(val listOfTracks: List<AutoCutTrack>) : TrackLoadState()
}
