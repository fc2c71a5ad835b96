/*
 * The auto cut music list is either loading, holding a list of tracks, or empty.
 */
package autocut2

sealed class AutoCutMusicState {
    object Loading : AutoCutMusicState()
    data class Success(val listOfTracks: List<Track>) : AutoCutMusicState()
    object Empty : AutoCutMusicState()
}
