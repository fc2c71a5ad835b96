/*
 * Loads the music tracks for the auto-cut themes stored in the editor session file and publishes
 * them through a state flow. It also publishes the progress of one track download at a time
 * through a second flow. loadMusicTracks emits Loading, then Success or Idle. downloadTrack relays
 * states to themesFlow, and clear drops the applied effects both in memory and in the session
 * file.
 */
package autocut

import app.autocut.AutoCutDataSource
import app.autocut.AutoCutRepository
import app.autocut.AutoCutThemesRepository
import app.autocut.DownloadState
import app.autocut.TrackLoadState
import app.editor3.EditorHistory
import app.json.EditorSession
import app.json.MusicEffectParamsMapper
import app.json.SessionJsonSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AutoCutMusicHelper(
    private val effectsRepository: EditorHistory,
    private val sessionHelper: EditorSession,
    private val dataSource: AutoCutDataSource,
    private val autoCutThemesRepository: AutoCutThemesRepository
) : AutoCutRepository{

    /**
     * Holds only the latest download, and each new request cancels it first.
     */
    private var downloadJob : Job? = null
    private val musicTracksState: MutableStateFlow<TrackLoadState> = MutableStateFlow(TrackLoadState.Loading)
    private val downloadStateFlow = MutableStateFlow<DownloadState>(DownloadState.Idle)

    override val themesFlow: StateFlow<DownloadState>
        get() = downloadStateFlow


    override val stateFlow: Flow<TrackLoadState>
        get() = musicTracksState

    override suspend fun loadMusicTracks() {
        musicTracksState.emit(TrackLoadState.Loading)
        val effects = SessionJsonSerializer.readAutoCutThemes(sessionHelper.file)

        // A session file without themes ends the load with Idle rather than an empty Success.
        if (effects == null) {
            musicTracksState.emit(TrackLoadState.Idle)
            return
        }

        // The uuid of the first applied effect is used as a track id and is null when no effect is
        // applied.
        val selectedEffectId = effectsRepository.effectItems.firstOrNull()?.uuid?.uuid?.toString()

        // At most ten theme tracks are requested, and the applied track is appended only when it
        // is not already among them.
        val effectsTracksIds = effects.themes.map {it.trackId }.take(10).toMutableList()

        selectedEffectId?.let {
            if(!effectsTracksIds.contains(it))
                effectsTracksIds.add(it)
        }

        try {
            val tracks = dataSource.getTracksFromIds(effectsTracksIds).toMutableList()

            // Moves the applied track to the front, so [a, b, sel] becomes [sel, a, b]; if the
            // source did not return it, the order stays as given.
            val effect = tracks.find { it.id == selectedEffectId }
            effect?.let {
                tracks.remove(it)
                tracks.add(0, it)
            }

            musicTracksState.emit(TrackLoadState.Success(tracks))
        } catch (e: Exception) {
            musicTracksState.emit(TrackLoadState.Idle)
        }
    }

    override fun clear() {
        effectsRepository.effectItems = emptyList()
        val list = MusicEffectParamsMapper.toParams(emptyList())
        SessionJsonSerializer.writeMusicEffects(
            sessionHelper.file,
            list
        )
    }

    override fun downloadTrack(
        coroutineScope: CoroutineScope,
        trackId: String,
        urlForDownloading: String
    ) {
        downloadJob?.cancel()

        downloadJob = coroutineScope.launch {
            // Each state is forwarded until the flow ends or the job is cancelled by the next call
            // or by the caller's scope.
            autoCutThemesRepository.getAudioTrack(trackId, urlForDownloading).collect { state ->
                downloadStateFlow.emit(state)
            }
        }
    }
}
