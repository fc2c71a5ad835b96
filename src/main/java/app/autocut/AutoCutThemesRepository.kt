package app.autocut

import android.content.Context
import app.editor2.DurationHelper
import app.video.VideoRecordRange
import com.fenriro.sdk.core.effects.u_2
import com.fenriro.sdk.core.effects.v_2
import com.fenriro.sdk.core.effects.w_2
import effects.EffectRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject
import app.ui2.getFilePath

class AutoCutThemesRepository(private val themeProvider: v_2,
                              private val themesJsonParser: AutoCutParser,
                              private val dataSource: AutoCutDataSource) {

    /**
     * Holds every built theme (up to 20) and is set before Success is emitted, while Success
     * carries only the first 10.
     */
    var themes: List<AutoCutTheme> = listOf()

    fun getAudioTrack(trackId: String, name: String): Flow<DownloadState> =
        combine(
            startLoadingProgress(trackId),
            dataSource.downloadTrack(trackId, name)
        ) { progress, downloadState ->
            if (downloadState !is DownloadState.Progress) {
                downloadState
            } else {
                progress
            }
        }.distinctUntilChanged()

    fun loadAutoCutThemes(context: Context, videos: List<VideoRecordRange>,
                          autoCutProcessDisposable: CancelFlag): Flow<LoadState> =
        combine(
            startCountingProgress(),
            loadThemesFlow(context, videos, autoCutProcessDisposable.enabledProvider())
        ) { progress, loadState ->
            if (loadState is LoadState.Success || loadState is LoadState.Failure) {
                loadState
            } else {
                progress
            }
        }.distinctUntilChanged().flowOn(Dispatchers.IO)

    private fun loadThemesFlow(context: Context, videos: List<VideoRecordRange>,
                               enabledProvider: () -> Boolean): Flow<LoadState> =
        flow {
            emit(LoadState.Progress(0))
            val audioDataPath: String = dataSource.getAudioData()
            val videoClips = videos.map { videoDescriptor ->
                w_2(
                    videoDescriptor.sourceUri.getFilePath(context)
                        ?: throw Exception("Can't get absolute path to video"),
                    videoDescriptor.playFromMs / 1000F,
                    videoDescriptor.playLengthMs / 1000F
                )
            }
            val effects = EffectRegistry.getEnabledVisualEffects(context).map { it.id }
            val transitionEffects = EffectRegistry.getScrollTransitionEffects(context).map { it.id }

            val effectsJsonList = themeProvider.a(
                u_2(
                    videoClips, audioDataPath, effects, transitionEffects
                ),
                enabledProvider
            )
            // A null or empty result throws IllegalArgumentException, which is reported as
            // Failure.
            require(effectsJsonList != null && effectsJsonList.isNotEmpty())

            val autoCutThemesJson = effectsJsonList.map { JSONObject(it) }.take(20)
            val themesList = buildThemes(context, videos, autoCutThemesJson)
            val tracks = dataSource.getTracksFromIds(themesList.map { it.trackId })
            val autoCutThemes = themesList.map {
                // A theme whose track isn't returned gets empty strings for its track fields.
                val autoCutTrack = tracks.firstOrNull { track -> track.id == it.trackId }

                AutoCutTheme(
                    it.trackId,
                    autoCutTrack?.trackName ?: "",
                    autoCutTrack?.artist ?: "",
                    autoCutTrack?.imageUrl ?: "",
                    autoCutTrack?.trackUrl ?: "",
                    it.effects)
            }
            themes = autoCutThemes
            emit(LoadState.Success(autoCutThemes.take(10)))
        }.catch { e -> emit(LoadState.Failure(e.message)) }

    private fun buildThemes(context: Context, videos: List<VideoRecordRange>,
                            autoCutThemesJson: List<JSONObject>): List<AutoCutThemeWithTrackId> {
        val effects = EffectRegistry.getEnabledVisualEffects(context)
        val transitionEffects = EffectRegistry.getScrollTransitionEffects(context)
        val helper = DurationHelper()
        helper.setRanges(videos)
        return autoCutThemesJson.map {
            themesJsonParser.parseTrack(it, effects, transitionEffects, helper)
        }
    }

    private fun startCountingProgress(): Flow<LoadState.Progress> =
        flow {
            for (progress in 0..100) {
                emit(LoadState.Progress(progress))
                delay(40L)
            }
        }

    private fun startLoadingProgress(trackId: String): Flow<DownloadState.Progress> =
        flow {
            for (progress in 0..100) {
                emit(DownloadState.Progress(trackId, progress))
                delay(20L)
            }
        }

    companion object
}
