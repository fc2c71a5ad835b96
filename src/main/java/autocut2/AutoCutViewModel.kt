/*
 * Drives an auto-cut preview screen. It takes a list of recorded video ranges and either restores
 * themes saved in the session file or loads them as a flow from the repository. It then downloads
 * the chosen theme's audio track and plays the videos with that theme's effects and music. The UI
 * watches uiState, positionState, playerState, downloadState and three one-shot event streams.
 * setVideos must run first because it sets durationHelper, and the player exists only between
 * attachSurface and releaseSurface, so earlier calls only change state that attachSurface applies
 * later; commitTheme writes the result into the editor session.
 */
package autocut2

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.alert.DialogHost
import app.autocut.AutoCutTheme
import app.autocut.AutoCutThemesRepository
import app.autocut.CancelFlag
import app.autocut.DownloadState
import app.autocut.LoadState
import app.editor2.DurationHelper
import app.editor3.EditorColor
import app.editor3.EditorEffects
import app.editor3.EditorHistory
import app.editor4.PlaybackState
import app.effects.media.AspectRatioProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorSession
import app.json.EffectParamsMapper
import app.json.SessionJsonSerializer
import app.music.MusicEffect
import app.player.VideoPlayer
import app.player.VideoPlayerProvider
import app.ui.Event
import app.ui2.EffectSorter
import app.video.VideoRecordRange
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.effects.x_2
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.veui.domain.SerializableAutoCutEffectsParams
import com.fenriro.sdk.veui.domain.SerializableAutoCutTheme
import com.fenriro.sdk.veui.domain.SerializableAutoCutThemeParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import effect.timeline.EffectStacks
import effect.timeline.VisualTimedEffect
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.draft2.CheckableData
import app.draft2.TrackData
import java.io.File
import java.util.UUID

/**
 * sessionHelper and editorSessionHelper are both EditorSession; commitTheme uses
 * editorSessionHelper only for applyTracks and sessionHelper for everything else.
 */
class AutoCutViewModel(
	application: Application,
	private val videoPlayerProvider: VideoPlayerProvider,
	private val mediaResolutionProvider: MediaResolutionProvider,
	private val mediaSizeResolver: MediaSizeResolver,
	private val effectsRepository: EditorHistory,
	private val autoCutThemesRepository: AutoCutThemesRepository,
	private val sessionHelper: EditorSession,
	private val aspectRatioProvider: AspectRatioProvider,
	private val editorSessionHelper: EditorSession,
	private val editorEffects: EditorEffects,
	private val confirmationDialogProvider: DialogHost
) : AndroidViewModel(application) {

	/**
	 * Null whenever no surface is attached; every use goes through ?. so play, pause and theme
	 * changes made before attachSurface touch only the stored state.
	 */
	private var videoPlayer: VideoPlayer? = null

	/**
	 * Set only in setVideos; createTimedEffect throws UninitializedPropertyAccessException if it
	 * runs before that.
	 */
	private lateinit var durationHelper: DurationHelper
	private var processingJob: Job? = null
	/**
	 * The flag handed to loadAutoCutThemes for the current run, kept so stopProcessing can disable
	 * it along with cancelling processingJob.
	 */
	private var themeProcessor: CancelFlag? = null
	private var downloadJob: Job? = null
	/**
	 * The last theme passed to applyTheme, kept even if its download failed, so retryPreviousTheme
	 * can run it again.
	 */
	private var lastTheme: AutoCutTheme? = null
	private var selectedTheme: AutoCutTheme? = null
	/**
	 * Carries theme-loading progress from LoadState.Progress, not the playback position.
	 */
	private val positionState = MutableStateFlow(0)
	private val uiState = MutableStateFlow<AutoCutThemesState>(AutoCutThemesState.Loading)
	/**
	 * Starts as PLAYING so the first onStart after themes are presented resumes playback.
	 */
	private val playerState = MutableLiveData(PlaybackState.PLAYING)
	private val downloadState = MutableLiveData<DownloadUiState>(DownloadUiState.Idle)
	/**
	 * Holds the input video ranges, not themes; playback, track length and durationHelper all read
	 * it.
	 */
	private val themesFlow = MutableStateFlow(emptyList<VideoRecordRange>())
	private var themes: List<AutoCutTheme> = emptyList()
	private var effects: List<MusicEffect> = emptyList()
	private val toastEvents = MutableLiveData<Event<Unit>>()
	private val resultEvents = MutableLiveData<Event<Unit>>()
	private val selectedThemeEvents = MutableLiveData<Event<Int>>()

	/**
	 * With updatePlayer false only the player changes; onStop uses this so playerState keeps
	 * PLAYING and restoreState can resume later.
	 */
	private fun updatePlayerState(updatePlayer: Boolean, state: PlaybackState) {
		if (updatePlayer) {
			playerState.value = state
		}
	}

	/**
	 * Rebuilds a timeline effect from saved params, e.g. start 1500 ms and duration 500 ms give
	 * startTotal 1500 and endTotal 2000, with the bundles mapped across ranges by durationHelper;
	 * null when no matching effect exists, which mapNotNull in setVideos drops.
	 */
	private fun createTimedEffect(effectInfo: SerializableTimedEffectParams): VisualTimedEffect? {
		val drawable = findEffect(effectInfo) ?: return null
		val start = durationHelper.getTimeBundleFromTotalPosition(effectInfo.startOnTimelineMs.toInt())
		val end = durationHelper.getTimeBundleFromTotalPosition((effectInfo.startOnTimelineMs + effectInfo.effectDurationMs).toInt())
		return VisualTimedEffect(
			effectDrawable = drawable,
			startTimeBundle = start,
			startTotal = effectInfo.startOnTimelineMs.toInt(),
			endTimeBundle = end,
			endTotal = (effectInfo.startOnTimelineMs + effectInfo.effectDurationMs).toInt()
		)
	}

	private fun resolveAspectRatio(): AspectRatio =
		sessionHelper.getAspectSettings()?.aspectRatio ?: aspectRatioProvider.provide()

	private fun getAppContext(): Context = getApplication<Application>().applicationContext

	// type 1 is a visual effect, type 8 a transition
	private fun findEffect(effectInfo: SerializableTimedEffectParams): x_2? = when (effectInfo.type) {
		1 ->
			editorEffects.visual.find { it.provide().javaClass.simpleName == effectInfo.drawableClassName }
		8 ->
			editorEffects.transitions.find { it.provide().javaClass.simpleName == effectInfo.drawableClassName }
		else -> null
	}?.provide() as x_2?

	private fun resolveVideoSize(): Size {
		val streamResolution = mediaResolutionProvider.streamResolution
		val aspectRatio = resolveAspectRatio()
		return mediaSizeResolver.resolveSize(streamResolution, aspectRatio)
	}


	/**
	 * Only the selected theme's effects are saved; with no selection the list is empty.
	 */
	private fun buildEffectsParams() = SerializableAutoCutEffectsParams(
		EffectParamsMapper.toTimedEffectParams(
			selectedTheme?.effects ?: emptyList()
		),
	)

	private fun toSerializableThemes(autoCutThemes: List<AutoCutTheme>): List<SerializableAutoCutTheme> =
		autoCutThemes.map {
			SerializableAutoCutTheme(
				trackId = it.trackId,
				trackName = it.trackName,
				trackArtist = it.trackArtist,
				trackUrl = it.trackUrl,
				trackCoverUrl = it.trackCoverUrl,
				effects = EffectParamsMapper.toTimedEffectParams(it.effects),
			)
		}

	/**
	 * An empty result leaves themes and uiState as they were; otherwise the first theme is
	 * downloaded and applied.
	 */
	private fun onThemesLoaded(loaded: List<AutoCutTheme>) {
		Log.d("AutoCut", "Handle themes = $loaded")
		if (loaded.isNotEmpty()) {
			themes = loaded
			applyTheme(loaded.first())
		}
	}

	/**
	 * Resumes only when themes are presented and the user last chose PLAYING; play(false) leaves
	 * playerState unchanged.
	 */
	private fun restoreState() {
		val state = uiState.value
		Log.d("AutoCut", "Restore state = state")

		if (state is AutoCutThemesState.Presenting) {
			if (playerState.value == PlaybackState.PLAYING) {
				play(false)
			}
		} else {
			Log.w("AutoCut", "Unhandled restore state = state")
		}
	}

	private fun startProcessing() {
		Log.d("AutoCut", "Start processing")
		processingJob = viewModelScope.launch {
			// Loading comes first so applyTheme's download updates are not shown while loading.
			uiState.emit(AutoCutThemesState.Loading)
			val cancelFlag = CancelFlag()
			themeProcessor = cancelFlag
			autoCutThemesRepository.loadAutoCutThemes(
				getAppContext(),
				themesFlow.value,
				cancelFlag
			).collect { state ->
				Log.d("AutoCut", "Received new state = $state")
				when (state) {
					is LoadState.Progress -> {
						positionState.value = state.progress
					}

					is LoadState.Success -> {
						Log.d("AutoCut", "Themes received")
						onThemesLoaded(state.themes)
					}

					is LoadState.Error -> {
						Log.e("AutoCut", "Error while loading themes - ${state.message}")
						// Themes already held stay; only the state is reset.
						uiState.value = AutoCutThemesState.Idle
					}
				}
			}
		}
	}

	private fun stopProcessing() {
		Log.d("AutoCut", "Stop processing")
		// The flag reaches the repository's loading work and the cancel stops collection, so both
		// sides stop.
		themeProcessor?.disable()
		processingJob?.cancel()
		processingJob = null
	}

	/**
	 * Replaces effects with one music track spanning all videos, e.g. ranges of 3000 and 4500 ms
	 * give toMs 7500. A trackId that is not a UUID becomes a name-based UUID of its bytes, so the
	 * same id always gives the same UUID.
	 */
	private fun applyThemeToTrack(theme: AutoCutTheme, trackId: String, file: File) {
		Log.d("AutoCut", "Apply theme = $theme, track = $file")
		effects = listOfNotNull(
			TrackData(
			id = runCatching { UUID.fromString(trackId) }.getOrElse { UUID.nameUUIDFromBytes(trackId.toByteArray()) },
			title = theme.trackName,
			artist = theme.trackArtist,
			localUri = Uri.fromFile(file),
				toMs = themesFlow.value.sumOf { it.playLengthMs },
			).let { sessionHelper.createTrackRange(it, 0, 0, it.durationMs, 0) }
		)
		// If no player is attached, attachSurface applies these effects later.
		videoPlayer?.setMusicEffects(effects)

		selectTheme(theme)
	}

	fun getConfirmationDialogProvider(): DialogHost = confirmationDialogProvider

	fun getDownloadStateLiveData(): LiveData<DownloadUiState> = downloadState

	/**
	 * Throws if called before setVideos gives a non-empty list.
	 */
	fun getPrimaryVideoUri() = themesFlow.value.first().sourceUri

	fun getPlayerState(): MutableLiveData<PlaybackState> = playerState

	fun getPositionState(): StateFlow<Int> = positionState

	fun getUiStateFlow(): StateFlow<AutoCutThemesState> = uiState

	fun getSelectedThemeEvents(): LiveData<Event<Int>> = selectedThemeEvents

	/**
	 * Null when fewer than two videos are set.
	 */
	fun getSecondVideoUri() = themesFlow.value.getOrNull(1)?.sourceUri

	fun getToastEvents(): LiveData<Event<Unit>> = toastEvents

	fun getResultEvents(): LiveData<Event<Unit>> = resultEvents

	fun getThemesFlow(): StateFlow<List<VideoRecordRange>> = themesFlow

	fun setVideos(video: List<VideoRecordRange>) {
		themesFlow.value = video
		durationHelper = DurationHelper().apply { setRanges(video) }

		val restored = SessionJsonSerializer.readAutoCutThemes(sessionHelper.file)
		Log.d("AutoCut", "Init: contains restored themes = ${restored != null}")
		if (restored == null) {
			startProcessing()
		} else {
			val restoredThemes = restored.themes.map {
				AutoCutTheme(
					trackId = it.trackId,
					trackName = it.trackName,
					trackArtist = it.trackArtist,
					trackUrl = it.trackUrl,
					trackCoverUrl = it.trackCoverUrl,
					effects = it.effects.mapNotNull { effectInfo -> createTimedEffect(effectInfo) },
				)
			}
			// The repository keeps every restored theme, and commitTheme writes them all back,
			// while only the first 10 are shown.
			autoCutThemesRepository.themes = restoredThemes
			themes = restoredThemes.take(10)
			if (themes.isNotEmpty()) {
				// An index outside the shown list gives null, and the first theme is selected
				// instead.
				val selectedTheme = themes.getOrNull(restored.selectedThemeIndex)
				val states = themes.map { CheckableData(data = it, checked = it == selectedTheme) }
				uiState.value = AutoCutThemesState.Restoring(states)
				// Music comes from the editor history, so no track download is needed on restore.
				effects = effectsRepository.effectItems

				selectTheme(selectedTheme ?: themes.first())
				selectedThemeEvents.value = Event(restored.selectedThemeIndex)
			} else {
				startProcessing()
			}
		}
	}

	fun onStart() {
		Log.d("AutoCut", "onStart")
		restoreState()
	}

	fun onStop() {
		Log.d("AutoCut", "onStop")
		// stop playback, but do not release resources
		pause()
	}

	fun pause(updatePlayer: Boolean = false) {
		Log.d("AutoCut", "Pause")
		videoPlayer?.pause()
		updatePlayerState(updatePlayer, PlaybackState.PAUSED)
	}

	fun play(updatePlayer: Boolean) {
		Log.d("AutoCut", "Play")
		videoPlayer?.play(looping = true)
		updatePlayerState(updatePlayer, PlaybackState.PLAYING)
	}

	fun attachSurface(surfaceHolder: SurfaceHolder) {
		// A new player is created on each attach and stored before the readiness check, so
		// releaseSurface releases it even when it was not ready.
		val videoPlayer = videoPlayerProvider.createPlayer(resolveVideoSize()).also { videoPlayer = it }
		if (videoPlayer.isReady()) {
			videoPlayer.setSurface(surfaceHolder)
			videoPlayer.setRanges(themesFlow.value, 0)
			videoPlayer.setMusicEffects(effects)
			videoPlayer.applyEffects(
				EffectStacks(
					autocutStack = EffectSorter.sort(
						selectedTheme?.effects ?: emptyList()
					)
				)
			)
			// Video sound is muted; commitTheme also sets videoVolume to 0.
			videoPlayer.setVolume(0f)
		} else {
			Log.e("AutoCut", "videoPlayer is not prepared")
		}
	}


	fun releaseSurface(holder: SurfaceHolder) {
		// release resources
		Log.d("AutoCut", "Release resources")
		videoPlayer?.apply {
			setSurface(null)
			videoPlayerProvider.releasePlayer(this)
		}
		videoPlayer = null;
		// Loading stops with the surface, so restart is needed to load again.
		stopProcessing()
	}

	fun restart() {
		Log.d("AutoCut", "Restart")
		startProcessing()
	}

	fun retryPreviousTheme() {
		Log.d("AutoCut", "Retry previous theme = $lastTheme")
		// Does nothing if no theme has been applied yet.
		lastTheme?.let(::applyTheme)
	}

	fun commitTheme(updatePlayer: Boolean) {
		// With updatePlayer true, tracks, aspect settings and ranges in the session are left as
		// they are, and only the effects and themes below are written.
		if (!updatePlayer) {
			editorSessionHelper.applyTracks(themesFlow.value, emptyList())
			sessionHelper.setAspectSettings(EditorAspectSettings.Original(resolveAspectRatio()))
			sessionHelper.applyRanges(themesFlow.value)
		}
		val sessionFile = sessionHelper.file
		SessionJsonSerializer.writeEditorEffects(sessionFile) {
			SessionJsonSerializer.SerializedEditorEffects(
				color = EditorColor(""),
				additionalSourceVolume = 0f,
				videoVolume = 1f,
				musicEffects = EffectParamsMapper.toMusicEffectParams(effects),
				objectEffects = emptyList(),
				visualEffects = emptyList(),
				autoCutEffects = buildEffectsParams(),
			)
		}
		SessionJsonSerializer.writeAutoCutThemes(
			sessionFile,
			SerializableAutoCutThemeParams(
				selectedThemeIndex = themes.indexOf(selectedTheme),
				themes = toSerializableThemes(autoCutThemesRepository.themes),
			)
		)
		effectsRepository.videoVolume = 0f
		// The selected theme's effects are stored as transitions; with no selection an empty list
		// is set.
		effectsRepository.setTransitions(selectedTheme?.effects ?: emptyList())
	}

	fun togglePlay() {
		Log.d("AutoCut", "Toggle play")
		// Any state other than PAUSED, including null, is treated as playing and pauses.
		if (playerState.value == PlaybackState.PAUSED) {
			play(true)
		} else {
			pause(true)
		}
	}

	/**
	 * Seeking to 0 restarts playback so the new effects are seen from the start; the Presenting
	 * state marks only this theme as checked.
	 */
	private fun selectTheme(theme: AutoCutTheme) {
		selectedTheme = theme

		val states = themes.map { CheckableData(data = it, checked = it == theme) }

		videoPlayer?.applyEffects(
			EffectStacks(autocutStack = EffectSorter.sort(theme.effects))
		)
		videoPlayer?.seekTo(0)
		uiState.value = AutoCutThemesState.Presenting(autoCutThemes = states)
	}

	fun applyTheme(newTheme: AutoCutTheme) {
		lastTheme = newTheme
		Log.d("AutoCut", "Apply theme = $newTheme")
		// Cancelling the previous download means only the latest requested theme's track gets
		// applied.
		downloadJob?.cancel()
		downloadJob = viewModelScope.launch {
			autoCutThemesRepository.getAudioTrack(
				newTheme.trackId,
				newTheme.trackUrl,
			).collect { state ->
				Log.d("AutoCut", "Received downloading state = $state")
				// download progress is shown only while themes are presented or restored
				if (uiState.value is AutoCutThemesState.Presenting ||
					uiState.value is AutoCutThemesState.Restoring
				) {
					// Each state updates downloadState; Idle also sends a toast event and Failed a
					// result event.
					when (state) {
						is DownloadState.Idle -> {
							downloadState.value = DownloadUiState.Idle
							toastEvents.value = Event(Unit)
						}

						is DownloadState.Progress -> {
							downloadState.value = DownloadUiState.Progress(state.progress)
						}

						is DownloadState.Failed -> {
							downloadState.value = DownloadUiState.Hidden
							resultEvents.value = Event(Unit)
						}

						is DownloadState.Downloaded -> {
							downloadState.value = DownloadUiState.Hidden
							applyThemeToTrack(newTheme, state.trackId, state.file)
						}
					}
				} else {
					// In any other state, such as Loading during the first load, progress is not
					// shown, but failure and completion still act.
					when (state) {
						is DownloadState.Failed -> {
							resultEvents.value = Event(Unit)
						}

						is DownloadState.Downloaded -> {
							applyThemeToTrack(newTheme, state.trackId, state.file)
						}

						else -> {}
					}
				}
			}
		}
	}

	/**
	 * The theme is not applied, but lastTheme stays set for retryPreviousTheme.
	 */
	fun cancelDownload() {
		Log.d("AutoCut", "Cancel downloading")
		downloadJob?.cancel()
		downloadJob = null
	}
}
