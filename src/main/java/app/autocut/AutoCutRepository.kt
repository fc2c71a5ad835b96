package app.autocut

import kotlinx.coroutines.flow.e_2
import kotlinx.coroutines.flow.j0_2
import kotlinx.coroutines.r0_2

/**
 * Expose auto cut repository.
 */
interface AutoCutRepository {
    val stateFlow: e_2<TrackLoadState>
    val themesFlow: j0_2<DownloadState>

    fun clear()

    /**
     * Starts loading from the two URLs within the given coroutine scope.
     */
    fun start(lifeCycleScope: r0_2, dataUrl: String, tracksUrl: String)

    suspend fun loadThemes()
}
