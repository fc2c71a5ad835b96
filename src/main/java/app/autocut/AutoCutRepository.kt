package app.autocut

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Expose auto cut repository.
 */
interface AutoCutRepository {
    val stateFlow: Flow<TrackLoadState>
    val themesFlow: StateFlow<DownloadState>

    fun clear()

    /**
     * Starts downloading the track from the URL within the given coroutine scope.
     */
    fun downloadTrack(coroutineScope: CoroutineScope, trackId: String, urlForDownloading: String)

    suspend fun loadMusicTracks()
}
