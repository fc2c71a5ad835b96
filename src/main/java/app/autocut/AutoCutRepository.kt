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
     * Starts loading from the two URLs within the given coroutine scope.
     */
    fun start(lifeCycleScope: CoroutineScope, dataUrl: String, tracksUrl: String)

    suspend fun loadThemes()
}
