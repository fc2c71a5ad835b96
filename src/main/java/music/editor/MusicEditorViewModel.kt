/*
 * Runs the music editing screen on top of the timeline base view model. It keeps one list of music
 * and voice effects in step with the effect repository, the video player and the session files.
 * setInitialEffects and captureVolumes record the starting state. Edits such as adding tracks,
 * trimming, fades, volumes and equalizer presets then change the list, the repository and the
 * player together, and saveChanges or discardChanges ends the session. Voice recording moves
 * through prepareVoiceRecording, startVoiceRecording and stopVoiceRecording, driven by ViewState,
 * and turns the pending record into a timeline effect. trimmerState merges the selected effect
 * with unsaved trimmer edits.
 */
package music.editor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.RemoteException
import android.util.Log
import android.util.Range
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.effects.media.AspectRatioProvider
import app.effects.media.MediaSizeProvider as MusicDataExtractor
import app.effects.media.TrackPickerContract.Companion as TrackPickerArgs
import app.effects.media.VibrationPlayer as VibrationManager
import com.fenriro.sdk.core.effects.AudioEffect
import com.fenriro.sdk.core.effects.f_2 as CheckableEffect
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeParams
import com.fenriro.sdk.core.effects.fitToDuration
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import app.actions.BaseAction as EditorAction
import app.buttons.ButtonItem as EditorActionItem
import common.TimelineMessage
import app.json.MusicEffectParamsMapper
import app.json.EditorSession as SessionHelper
import app.json.SessionJsonSerializer as SessionStorage
import app.json.FrameSource as VoiceRecorder
import app.json.ErrorCallback as VoiceRecorderListener
import app.alert.DialogHost as ConfirmationDialogProvider
import app.model.TimelineEffect
import domain.adjustToVideo
import domain.isDifferentFrom
import app.editor3.EditorHistory as EffectRepository
import app.editor3.RecordSettingsBuilder as PipVolumeParamsProvider
import app.editor3.AspectRatioProvider as ThumbAspectProvider
import app.editor3.ThumbCollectorRegistry as ThumbCollectorsCache
import app.editor3.VoiceRecord
import app.session.Session
import android.os.ParcelUuid
import java.util.UUID
import app.video.export.AudioFilter as Equalizer
import app.effect.MaskFactory as MaskRenderFactory
import app.effects2.CoroutineDispatchers as AppDispatchers
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.timeline2.EffectsProvider as ActionsProvider
import app.timeline2.EffectSelectionState as EqualizerEffectsHandler
import app.timeline2.MusicEditorConfig
import app.timeline2.TimelineAction
import model.TrimmerState
import app.picker.ui.AdvancedAudioVolumeBottomSheet as PipVolumeSettings
import app.music.MusicEffect as PlaybackEffect
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider
import effectlist.EffectListItem as EqualizerPreset
import state.MusicEditorMessage
import state.RecordingEvent
import state.toTrackParams
import app.editor5.TimelineBaseViewModel
import app.draft2.SessionHolder as AudioTrackHolder
import app.draft2.DraftManager
import app.draft2.DurationFormatter2 as DurationFormatter
import app.draft2.TrackData
import app.draft2.TrackValidator as TrackDataValidator
import app.draft2.SoundKind as TrackPickerMode
import app.ui.ContentPicker
import app.ui.Event
import app.media.toFraction as toVolume
import video.hasAudio
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes an effect repository whose effectItems are all EditorMusicEffect, because setAudioMuted
 * casts each item to that type. It also takes a recorder, draft manager and equalizer used by the
 * voice and file paths. The remaining collaborators are passed on to the timeline base class.
 */
class MusicEditorViewModel(
    context: Context,
    videoPlayerProvider: VideoPlayerProvider,
    maskRenderFactory: MaskRenderFactory,
    internal val effectRepository: EffectRepository,
    mediaSizeResolver: MediaSizeResolver,
    mediaResolutionProvider: MediaResolutionProvider,
    vibrationManager: VibrationManager,
    timelineDurationFormatter: DurationFormatter,
    sessionHelper: SessionHelper,
    playerScaleType: PlayerScaleType,
    aspectRatioProvider: AspectRatioProvider,
    thumbAspectProvider: ThumbAspectProvider,
    val musicEditorConfig: MusicEditorConfig,
    val editMusicPlayer: MusicTrackPlayer,
    val trimmerDurationFormatter: DurationFormatter,
    private val actionsProvider: ActionsProvider,
    val trackDataValidator: TrackDataValidator,
    private val musicTrackProvider: ContentPicker<TrackData, Fragment>,
    internal val musicDataExtractor: MusicDataExtractor,
    internal val voiceRecorder: VoiceRecorder,
    internal val draftManager: DraftManager,
    internal val equalizer: Equalizer,
    private val equalizerEffectsHandler: EqualizerEffectsHandler,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    private val audioTrackHolder: AudioTrackHolder,
    thumbCollectorsCache: ThumbCollectorsCache,
    private val pipVolumeParamsProvider: PipVolumeParamsProvider
) : TimelineBaseViewModel<EditorMusicEffect>(
    context,
    videoPlayerProvider,
    maskRenderFactory,
    effectRepository,
    sessionHelper,
    mediaSizeResolver,
    vibrationManager,
    timelineDurationFormatter,
    mediaResolutionProvider,
    playerScaleType,
    aspectRatioProvider,
    thumbAspectProvider,
    thumbCollectorsCache
) {

    // Screen modes. onBackPressed picks its behaviour from the current one, and recording moves
    // from START_VOICE_RECORDING to STOP_VOICE_RECORDING.
    enum class ViewState {
        EDIT_MUSIC,
        START_VOICE_RECORDING,
        STOP_VOICE_RECORDING,
        EDIT_VIDEO_VOLUME,
    }

    // Timeline position in ms captured when recording starts. retakeVoiceRecording seeks back to
    // it, and the new effect starts here.
    internal var recordingStartMs: Int = 0

    // Timeline position in ms captured on the calling thread when recording stops. With
    // recordingStartMs it gives the voice effect's duration.
    internal var recordingEndMs: Int = 0

    // Non-null from the moment the recorder has started until the record is turned into an effect,
    // discarded or retaken. canStartRecording refuses a new recording while it is set.
    internal var pendingRecording: VoiceRecord? = null

    // Set when a track is added and passed to the track picker as its current params in
    // createTrackPickerRequest.
    private var lastEditedEffect: EditorMusicEffect? = null

    // The single in-flight equalizer job. applyEffectOf cancels it before launching the next one,
    // so only the latest preset choice finishes.
    private var waveJob: Job? = null

    // Playing state captured at the start of a volume drag, and null when no drag is in progress.
    // It decides whether playback resumes when the drag ends.
    private var playingBeforeVolumeChange: Boolean? = null

    internal val messageEvent: MutableLiveData<Event<Session>>
        get() = getErrorStateLive()

    internal val videoDurationMs: Long
        get() = thumbDurationMs

    // Posted with postValue, so recorder progress can be reported from background threads.
    private val _voiceRecordingProgress = MutableLiveData<Int>()
    val voiceRecordingProgress: LiveData<Int> get() = _voiceRecordingProgress

    private val _timelineScale = MutableLiveData<Float>()
    val timelineScale: LiveData<Float> get() = _timelineScale

    private val _trimRange = MutableLiveData<LongRange>()
    val trimRange: LiveData<LongRange> get() = _trimRange

    private val _startOffset = MutableLiveData<Long>()
    val startOffset: LiveData<Long> get() = _startOffset

    private var initialEffects: List<EditorMusicEffect> = emptyList()

    private val _recordingEvents = MutableLiveData<Event<RecordingEvent>>()
    val recordingEvents: LiveData<Event<RecordingEvent>> get() = _recordingEvents

    private val _viewState = MutableLiveData<ViewState>(ViewState.EDIT_MUSIC)
    // Mirrors _viewState so callers observe a read-only stream while this class alone writes the
    // mode.
    val viewState: LiveData<ViewState> = MediatorLiveData<ViewState>().apply {
        addSource(_viewState) { value = it }
    }

    private val _closeEvent = MutableLiveData<Event<Boolean>>()
    val closeEvent: LiveData<Event<Boolean>> get() = _closeEvent

    private var initialOriginalVolume: Float = 1.0f
    private var initialAdditionalVolume: Float = 1.0f

    private val _originalVolume = MutableLiveData<Float>()
    val originalVolume: LiveData<Float> get() = _originalVolume

    private val _trimmerState = MutableLiveData<TrimmerState>()
    // Fed from two sources: local trimmer edits and the selected effect. Whichever emits last
    // wins, so selecting an effect replaces any unsaved fade, duration or volume edits with that
    // effect's own values.
    val trimmerState: MediatorLiveData<TrimmerState> = MediatorLiveData<TrimmerState>().apply {
        addSource(_trimmerState) { value = it }
        addSource(getSelectedEffectLive()) { effect ->
            value = effect?.let { TrimmerState(it.fadeEffect, it.effectDurationMs, it.volume) }
        }
    }

    // On any recorder error, posts a user message, logs the error by type and drops the pending
    // record, its file and the recorder, returning to EDIT_MUSIC.
    private val recorderListener = object : VoiceRecorderListener {
        override fun onError(e: Throwable) {
            messageEvent.postValue(Event(MusicEditorMessage.RecordingError))
            reportRecordingError(e)
            discardRecording()
        }
    }

    // Forwards every effect list the repository reports to the player. It is registered in
    // setInitialEffects and removed in releasePlayer.
    private val effectsObserver: (List<PlaybackEffect>) -> Unit = { effects ->
        videoPlayer?.setMusicEffects(effects)
    }

    val equalizerPresets: LiveData<List<EqualizerPreset>> = equalizerEffectsHandler.effects

    override val timelineCount: Int = musicEditorConfig.musicTimelineCount

    override fun getTitleKey(): String = TAG

    // Non-null when a new effect cannot be added at the current position, holding the reason from
    // checkAddEffectAvailability.
    override val session: Session?
        get() = checkAddEffectAvailability()

    // Loads the wave data off the main thread. The copy starts from the effect with the same uuid
    // in the current list when there is one, so edits made while loading are kept, and falls back
    // to the argument otherwise.
    internal suspend fun getMusicEffectWithWaveData(musicEffect: EditorMusicEffect): EditorMusicEffect {
        val waveData = musicDataExtractor.resolveSize(musicEffect.playUri, true)
        val effect = effects.firstOrNull { it.uuid == musicEffect.uuid }
        return (effect ?: musicEffect).copy(waveData = waveData)
    }

    // Chooses a log message by the exception's type. The when branches are tested in order, and
    // else covers every other Throwable.
    private fun reportRecordingError(exception: Throwable) {
        when (exception) {
            is IllegalArgumentException -> {
                logError(
                    exception,
                    "Set null or wrong AudioAttributes in AudioRecord" +
                        " or set null or wrong AudioFormat in AudioRecord or " +
                        "set wrong " +
                        " audio source in AudioRecord or set invalid buffer size in AudioRecord" +
                        " or session ID in AudioRecord" +
                        " or unsupported channel configuration in AudioRecord" +
                        " or unsupported deprecated configuration in AudioRecord" +
                        " or set invalid audio source in AudioRecord" +
                        " or set invalid sample rate in AudioRecord" +
                        " or Unsupported sample encoding" +
                        " (Should be ENCODING_PCM_8BIT, ENCODING_PCM_16BIT, or ENCODING_PCM_FLOAT)" +
                        " or no valid capture preset in AudioAttributes argument in AudioRecord"
                )
            }

            is UnsupportedOperationException -> {
                logError(
                    exception,
                    "Parameters set on the AudioRecord.Builder is " +
                        "incompatible, or they are not supported by the device, " +
                        "or the device was not available."
                )
            }

            is IllegalStateException -> {
                logError(
                    exception,
                    "startRecording() called on an uninitialized AudioRecord or " +
                        "stop() called on an uninitialized AudioRecord."
                )
            }

            is RemoteException -> {
                logError(
                    exception,
                    "Error talking to AudioService when handling full submix volume."
                )
            }

            is IOException -> {
                logError(
                    exception,
                    "Error occurs when AudioRecord tried to get active microphones."
                )
            }

            else -> {
                logError(exception, "Error occurs while buffering audio data.")
            }
        }
    }

    // Source files are kept while another track still uses them
    private fun isUniqueSource(item: EditorMusicEffect) =
        effects
            .filter { it.uuid != item.uuid }
            .none { it.sourceUri == item.sourceUri }

    // True between recorder start and the point where the record is consumed or discarded.
    private val hasPendingRecording: Boolean
        get() = pendingRecording != null

    private val isVoiceRecording: Boolean
        get() = voiceRecorder.isAvailable

    // Muting sets the video volume and the extra range volume to zero and hands the player
    // volume-zero copies of the repository items, while the repository keeps the real volumes.
    // Unmuting reads those volumes back from the repository, so nothing is lost across a mute.
    internal fun setAudioMuted(muted: Boolean) {
        if (muted) {
            applyVolumes(0.0f, 0.0f)
            val mutedEffects = effectRepository.effectItems.map {
                (it as EditorMusicEffect).copy(volume = 0.0f)
            }
            videoPlayer?.setMusicEffects(mutedEffects)
        } else {
            applyVolumes(effectRepository.videoVolume, effectRepository.additionalVolume)
            videoPlayer?.setMusicEffects(effectRepository.effectItems)
        }
    }

    // Order matters: the effect joins the visible list, then the repository, and only then is
    // selected, so the selection refers to an effect already present in the list.
    internal fun restoreEffect(effect: EditorMusicEffect) {
        setEffectListInternal(effects + effect)
        effectRepository.addItem(effect)
        applySelection(effect)
    }

    // Clears the field before deleting, so a second call returns early. The repository removal
    // runs on the io dispatcher.
    private fun discardPendingRecording() {
        val record = pendingRecording ?: return
        pendingRecording = null
        deleteRecordingFile(record)
        viewModelScope.launch(AppDispatchers.io) {
            effectRepository.removeMusicEffects(record.id)
        }
    }

    // Anything other than an EqualizerEffect is passed on as null.
    private fun applyEffectOf(effect: EditorMusicEffect, audioEffect: AudioEffect?) {
        cancelWaveJob()
        waveJob = viewModelScope.launch(AppDispatchers.io) {
            applyEqualizerCoroutine(effect, audioEffect as? EqualizerEffect)
        }
    }

    internal fun seek(positionMs: Int) {
        seekPlayer(positionMs)
    }

    private fun setVoiceRecordingProgress(progress: Int) {
        _voiceRecordingProgress.postValue(progress)
    }

    private fun setTimelineScale(scale: Float) {
        _timelineScale.value = scale
    }

    // Blocks a new recording while the recorder is busy or an earlier record has not yet been
    // consumed.
    private fun canStartRecording(): Boolean = !isVoiceRecording && !hasPendingRecording

    // The track starts at the current position on the free timeline whose next effect is
    // farthest away. Without an end point the whole source is used; its length is not known yet.
    private fun TrackData.toMusicEffect(): EditorMusicEffect {
        // Example: with the position at 4000, a source of 180000 ms and fromMs 30000 without an
        // end point, the track covers 150000 ms of source starting at 4000 on the timeline. With
        // no free timeline, index 0 is used.
        val positionMs = (getPositionLive().value ?: 0).toLong()
        // The value from getFileSize divided by 1000 is taken as the source length in ms.
        val sourceDurationMs = musicDataExtractor.getFileSize(localUri) / 1000
        val durationMs = if (hasToMs) this.durationMs else sourceDurationMs - fromMs
        return EditorMusicEffect(
            ParcelUuid(id), localUri, durationMs, fromMs, positionMs, 1.0f,
            findLatestOverlappingIndex(effects, positionMs, musicEditorConfig.minAudioDurationMs) ?: 0,
            localUri, durationMs, null, FadeParams.empty(), title, sourceDurationMs, null,
            MusicEffectType.TRACK, artist
        ).adjustToVideo(videoDurationMs)
    }

    // A voice effect plays its file from source offset 0 and sits at startMs on the timeline.
    // Example: start 2000 and end 7500 give a 5500 ms effect. Its title continues the numbering of
    // effects whose path contains voice_record.
    private fun VoiceRecord.createEffect(startMs: Int, endMs: Int): EditorMusicEffect {
        val uri = Uri.fromFile(File(voiceRecordingFilepath))
        val durationMs = (endMs - startMs).toLong()
        return EditorMusicEffect(
            id, uri, durationMs, 0L, startMs.toLong(), 1.0f,
            findLatestOverlappingIndex(effects, startMs.toLong(), musicEditorConfig.minVoiceRecordingMs) ?: 0,
            uri, durationMs, null, FadeParams.empty(), generateNextName("%02d", "vr-", "voice_record"),
            durationMs, null, MusicEffectType.VOICE
        )
    }

    private fun releaseRecorder() {
        voiceRecorder.release()
    }

    // Applies both volumes at once: the player's original volume, and the additional volume baked
    // into videoRanges, which are re-sent at the current position.
    private fun applyVolumes(originalVolume: Float, additionalVolume: Float) {
        videoPlayer?.setVolume(originalVolume)
        videoRanges = applyVolume(videoRanges, additionalVolume)
        videoPlayer?.setRanges(videoRanges, time = getPositionLive().value ?: 0)
    }

    // Used for recorder errors and for backing out of a stopped recording. Unlike
    // cancelVoiceRecording, it removes the repository entry on the calling thread and posts the
    // view state.
    private fun discardRecording() {
        pendingRecording?.let { effectRepository.removeMusicEffects(it.id) }
        clearPendingRecording()
        releaseRecorder()
        setVoiceRecordingProgress(0)
        _viewState.postValue(ViewState.EDIT_MUSIC)
    }

    private fun clearPendingRecording() {
        pendingRecording?.let { deleteRecordingFile(it) }
        pendingRecording = null
    }

    // Compares against the baseline from captureVolumes, so it is only meaningful after that has
    // run.
    private fun hasVolumeChanged(): Boolean {
        return effectRepository.videoVolume != initialOriginalVolume ||
            effectRepository.additionalVolume != initialAdditionalVolume
    }

    // File.delete reports failure by returning false rather than throwing, so only runtime
    // exceptions such as a security check reach the catch.
    private fun deleteRecordingFile(voiceRecord: VoiceRecord) {
        try {
            File(voiceRecord.voiceRecordingFilepath).delete()
        } catch (exception: RuntimeException) {
            messageEvent.value = Event(MusicEditorMessage.FileDeletionError)
            Log.w(TAG, exception)
            logError(exception, "Deleting the output file caused an exception")
        }
    }

    // Picks the largest sourceTitle by string comparison among matching effects, strips the
    // prefix, parses the rest and adds one. Example: titles vr-01 and vr-02 give vr-03, and no
    // match gives vr-01. Zero padding from the mask keeps string order in line with numeric order.
    internal fun generateNextName(maskString: String, namePrefix: String, containsStr: String): String {
        val lastEffect = effects
            .filter { it.sourceUri.path?.contains(containsStr) == true }
            .maxByOrNull { it.sourceTitle }
        val nextNumber = lastEffect?.sourceTitle?.removePrefix(namePrefix)?.let { it.toInt() + 1 } ?: 1
        return namePrefix + String.format(maskString, nextNumber)
    }

    // The start position is read and audio muted on the calling thread. The record, with a fresh
    // uuid and equal start and end times, is created only after the recorder has started on the io
    // dispatcher.
    internal fun launchVoiceRecording() {
        recordingStartMs = getPositionLive().value ?: 0
        setAudioMuted(true)
        viewModelScope.launch(AppDispatchers.io) {
            startVoiceRecordingCoroutine()
            val recordStartMs = recordingStartMs.toLong()
            pendingRecording = VoiceRecord(ParcelUuid(UUID.randomUUID()), recordStartMs, recordStartMs, voiceRecorder.file.absolutePath)
        }
    }

    // The end position is taken on the calling thread. The effect is built only after the
    // recorder has been stopped.
    private fun finishVoiceRecording() {
        recordingEndMs = getPositionLive().value ?: 0
        viewModelScope.launch(AppDispatchers.default) {
            // The release runs off the main thread. Progress reset and unmute are then done on
            // Main, before the effect is built.
            voiceRecorder.release()
            withContext(Dispatchers.Main) {
                setVoiceRecordingProgress(0)
                setAudioMuted(false)
            }
            viewModelScope.launch(AppDispatchers.io) {
                // If the record was discarded in the meantime, no effect is added.
                val record = pendingRecording ?: return@launch
                val effect = getMusicEffectWithWaveData(record.createEffect(recordingStartMs, recordingEndMs))
                withContext(Dispatchers.Main) {
                    restoreEffect(effect)
                }
            }
        }
    }

    // An active recording is stopped first, so its end position is taken before playback resets.
    override fun resetPlayback() {
        if (isVoiceRecording) {
            stopVoiceRecording()
        }
        super.resetPlayback()
    }

    // Does nothing without trimmer state. Otherwise it updates both the preview player and the
    // state, leaving the timeline effect unchanged until applyTrimRange.
    fun setFadeOut(milliseconds: Int) {
        val state = trimmerState.value ?: return
        val fadeEffect = state.fadeEffect.copy(fadeOut = milliseconds.toLong())
        _trimmerState.value = state.copy(fadeEffect = fadeEffect)
        editMusicPlayer.setFadeEffect(fadeEffect)
    }

    // Files are removed only when no other effect shares the source. Any file at any depth in the
    // draft dir whose base name is the source name, or "transformed_" plus it, is deleted, a folder
    // with its contents. Example: source a.mp3 removes a.wav and the folder transformed_a with the
    // equalizer's renders. toFile requires a file-scheme Uri.
    override fun deleteEffectFiles(effect: TimelineEffect) {
        val editorEffect = effect as EditorMusicEffect
        if (isUniqueSource(editorEffect)) {
            val fileName = editorEffect.sourceUri.toFile().nameWithoutExtension
            for (file in draftManager.current.value.dir.walkTopDown()) {
                if (file.nameWithoutExtension == fileName || file.nameWithoutExtension == "transformed_$fileName") {
                    file.deleteRecursively()
                }
            }
        }
    }

    // Returns the minimum duration as a fraction of the selected source. Example: a 3000 ms
    // minimum on a 60000 ms source gives 0.05. It is 0 without a selection or when the source is
    // not longer than the minimum.
    fun getMinDurationRatio(): Float {
        val effect = getSelectedEffectLive().value
        return if (effect != null && musicEditorConfig.minAudioDurationMs < effect.sourceDurationMs) {
            musicEditorConfig.minAudioDurationMs.toFloat() / effect.sourceDurationMs
        } else {
            0.0f
        }
    }

    // Changes only the preview and trimmer state. applyTrimRange copies the volume onto the
    // effect.
    fun setTrackVolume(volume: Float) {
        val state = trimmerState.value ?: return
        _trimmerState.value = state.copy(volume = volume)
        editMusicPlayer.setVolume(volume)
    }

    // The repository entry is removed before the base class removes the effect from the list.
    override fun removeSelectedEffect() {
        val effect = selectedEffect ?: return
        effectRepository.removeMusicEffects(effect.uuid)
        super.removeSelectedEffect()
    }

    // Shifts each effect's timeline index by the window's top offset. Example: index 5 with offset
    // 3 becomes 2.
    override fun createEffectWindow(topOffset: Int, effects: List<EditorMusicEffect>): List<EditorMusicEffect> =
        effects.map { it.copy(timelineIndex = it.timelineIndex - topOffset) }

    // Rebuilt from the current videoRanges on every read.
    val pipVolumeState: PipVolumeSettings.PipVolumeParams
        get() = pipVolumeParamsProvider.buildSettings(videoRanges)

    // An unchecked item applies its provided AudioEffect. A checked item passes null, which takes
    // the selected effect through the equalizer path with no preset. The handler is marked loading
    // before the job starts.
    fun applyCheckableEffect(checkableEffect: CheckableEffect) {
        val effect = selectedEffect ?: return
        val audioEffect = if (!checkableEffect.isChecked) {
            checkableEffect.effect.f()?.provide() as? AudioEffect
        } else null

        equalizerEffectsHandler.markLoading(audioEffect as? EqualizerEffect)
        applyEffectOf(effect, audioEffect)
    }

    // In START_VOICE_RECORDING with the recorder running, back stops it and moves to
    // STOP_VOICE_RECORDING. If the recorder is not running, or back is pressed in
    // STOP_VOICE_RECORDING, the record is discarded.
    fun onBackPressed() {
        when (viewState.value) {
            ViewState.EDIT_MUSIC -> {
                setPlayState(false)
                _closeEvent.value = Event(true)
            }

            ViewState.START_VOICE_RECORDING -> if (isVoiceRecording) {
                stopVoiceRecording()
                setPlayState(false)
                setViewState(ViewState.STOP_VOICE_RECORDING)
            } else {
                discardRecording()
            }

            ViewState.STOP_VOICE_RECORDING -> discardRecording()

            ViewState.EDIT_VIDEO_VOLUME -> showEditMusic()

            null -> Log.w(TAG, "Unhandled state - ${viewState.value}")
        }
    }

    // Registers the error listener before prepare, so failures during preparation are reported as
    // well.
    fun prepareVoiceRecording() {
        if (canStartRecording()) {
            voiceRecorder.setListener(recorderListener)
            voiceRecorder.prepare()
            setViewState(ViewState.START_VOICE_RECORDING)
        }
    }

    fun handleTrackPickerResult(
        hostFragment: WeakReference<Fragment>,
        intent: Intent,
        block: (TrackData) -> Unit
    ) {
        musicTrackProvider.launch(hostFragment, intent, block)
    }

    // Checks run in order: the track count, then the space left before the video end, then a free
    // timeline. Example: with a 10000 ms video, position 8500 and a 3000 ms minimum, 1500 ms is
    // left, so NotEnoughSpace is returned. Null means adding is allowed.
    fun checkAddEffectAvailability(): TimelineMessage? {
        val position = getPositionLive().value ?: 0
        return if (effects.size >= musicEditorConfig.maxTracks) {
            MusicEditorMessage.TracksLimitReached
        } else {
            val positionMs = position.toLong()
            if (videoDurationMs - positionMs < musicEditorConfig.minAudioDurationMs) {
                TimelineMessage.NotEnoughSpace
            } else if (findLatestOverlappingIndex(effects, positionMs, musicEditorConfig.minAudioDurationMs) == null) {
                TimelineMessage.NoFreeTimeline
            } else {
                null
            }
        }
    }

    // The playing state is captured only on the first call of a drag. Play resumes on Main at the
    // end only if it was playing, and the field is then reset to null for the next drag.
    fun handleVolumeChanges(isChanging: Boolean) {
        if (playingBeforeVolumeChange == null) {
            playingBeforeVolumeChange = getPlayingLive().value
        }
        Log.d(TAG, "handleVolumeChanges. User is changing = $isChanging")

        if (isChanging) {
            setPlayState(false, true)
        } else {
            if (playingBeforeVolumeChange == true) {
                viewModelScope.launch(Dispatchers.Main) {
                    setPlayState(true)
                }
            }
            playingBeforeVolumeChange = null
        }
    }

    fun hasVideoAudio(): Boolean = videoRanges.hasAudio()

    // The range is in percent of the source. Example: 10 to 40 on a 60000 ms source gives 24000
    // minus 6000, which is 18000 ms, valid if it is at least the minimum. It is false without a
    // selection.
    fun isRangeValid(range: Range<Float>): Boolean {
        val effect = getSelectedEffectLive().value
        var isValid = false
        if (effect != null) {
            val startMs = range.lower * effect.sourceDurationMs
            if ((range.upper * effect.sourceDurationMs / 100 - startMs / 100).roundToLong() >=
                musicEditorConfig.minAudioDurationMs
            ) {
                isValid = true
            }
        }
        return isValid
    }

    fun clearEffects() {
        setEffectListInternal(emptyList())
    }

    fun attachFragment(hostFragment: WeakReference<Fragment>) {
        musicTrackProvider.attach(hostFragment)
    }

    fun releaseSurface() {
        videoPlayer?.setSurface(null)
    }

    fun closeTrackPicker(hostFragment: WeakReference<Fragment>) {
        musicTrackProvider.close(hostFragment)
    }

    fun seekTrackPlayer(positionMs: Float) {
        editMusicPlayer.setRepeatMode(positionMs.roundToInt())
    }

    // Percent of the source length. Example: 25 on 200000 ms gives 50000 ms, and without a
    // selection the result is 0.
    fun setStartOffsetPercent(percentage: Float) {
        val effect = getSelectedEffectLive().value
        val totalDuration = effect?.sourceDurationMs ?: 0L
        _startOffset.value = (percentage * totalDuration / 100).roundToLong()
    }

    // The range is in percent of the selected source. Example: 10 to 60 on 200000 ms gives a trim
    // of 20000 to 120000 and a new duration of 100000 ms. The fades are refitted to that duration
    // so they do not run past the trimmed length.
    fun setContentRange(contentRange: Range<Float>) {
        editMusicPlayer.setSpeedRange(contentRange)

        val effect = getSelectedEffectLive().value
        val totalDuration = (effect?.sourceDurationMs ?: 0L).toFloat()
        val startMs = contentRange.lower * totalDuration / 100
        val endMs = contentRange.upper * totalDuration / 100

        _trimRange.value = LongRange(startMs.toLong(), endMs.toLong())

        val state = trimmerState.value
        if (state != null) {
            val newDuration = (endMs - startMs).toLong()
            val fadeEffect = state.fadeEffect.fitToDuration(newDuration)
            editMusicPlayer.setFadeEffect(fadeEffect)
            _trimmerState.value = state.copy(fadeEffect = fadeEffect, durationMs = newDuration)
        }
    }

    fun setupTimeline() {
        setTimelineScale(musicEditorConfig.timelineScale)
    }

    // Wave data is loaded on io. Remembering the track and adding it run on Main, so the list is
    // only changed on the main thread.
    fun addTrack(track: TrackData) {
        viewModelScope.launch(AppDispatchers.io) {
            val effect = getMusicEffectWithWaveData(track.toMusicEffect())
            withContext(Dispatchers.Main) {
                lastEditedEffect = effect
                restoreEffect(effect)
            }
        }
    }

    // Releases the recorder first, then discards any pending record with its file and repository
    // entry, returning to EDIT_MUSIC.
    fun cancelVoiceRecording() {
        setPlayState(false)
        releaseRecorder()
        if (hasPendingRecording) {
            discardPendingRecording()
        }
        setVoiceRecordingProgress(0)
        setViewState(ViewState.EDIT_MUSIC)
    }

    fun adjustEffectToVideo(effect: EditorMusicEffect): EditorMusicEffect =
        effect.adjustToVideo(videoDurationMs)

    // AddTrack opens the picker in TRACK mode, AddEffect in EFFECT mode, and any other action in
    // ALL. The last added track, if any, is sent along with the minimum duration and the video
    // length.
    fun createTrackPickerRequest(context: Context, action: EditorAction): ContentPicker.PickerState<TrackData> {
        val mode = when (action) {
            is TimelineAction.AddTrack -> TrackPickerMode.TRACK
            is TimelineAction.AddEffect -> TrackPickerMode.EFFECT
            else -> TrackPickerMode.ALL
        }
        val editedEffect = lastEditedEffect
        val arguments = TrackPickerArgs.createBundle(
            mode,
            editedEffect?.toTrackParams(),
            musicEditorConfig.minAudioDurationMs,
            videoDurationMs
        )
        return musicTrackProvider.createRequest(context, arguments)
    }

    // Converts ms to a 0 to 1 fraction of the selected source, and returns 0 without a selection
    // or for a zero-length source.
    fun toProgress(msPos: Long): Float {
        val effect = selectedEffect
        val duration = effect?.sourceDurationMs?.toFloat() ?: 0.0f
        return if (duration > 0.0f) msPos / duration else 0.0f
    }

    // Drops the current take and rewinds the player to where it began, so the next take starts at
    // the same timeline position.
    fun retakeVoiceRecording() {
        pendingRecording?.let { effectRepository.removeMusicEffects(it.id) }
        clearPendingRecording()
        videoPlayer?.seekTo(recordingStartMs)
        _viewState.postValue(ViewState.START_VOICE_RECORDING)
    }

    // The listener is removed before the base class releases the player, so no effect list is sent
    // to a released player.
    override fun releasePlayer() {
        effectRepository.removeEffectsListener(effectsObserver)
        super.releasePlayer()
    }

    fun cancelWaveJob() {
        waveJob?.cancel()
    }

    fun showEditMusic() {
        _viewState.postValue(ViewState.EDIT_MUSIC)
    }

    // Writes the current list to the repository, then the session's effect params and both
    // volumes. Files of initial effects that were removed are deleted, except when their source is
    // the holder session's own audio.
    fun saveChanges() {
        effectRepository.effectItems = effects
        val sessionDir = sessionHelper.file
        val params = MusicEffectParamsMapper.toParams(effects)
        SessionStorage.writeMusicEffects(sessionDir, params)
        SessionStorage.writeVolume(sessionDir, effectRepository.videoVolume)
        SessionStorage.writeAdditionalVolume(sessionDir, effectRepository.additionalVolume)

        val currentUuids = effects.map { it.uuid }
        initialEffects
            .filter { !currentUuids.contains(it.uuid) }
            .forEach { effect ->
                if (effect.sourceUri != audioTrackHolder.sessionLiveData.value?.localUri) {
                    deleteEffectFiles(effect)
                }
            }
        // Filtered copies no saved track plays (an equalizer cleared or changed) are deleted too, as a discard deletes them.
        deleteUnplayedRenders(effects)
    }

    // Filtered copies in the draft that none of [saved] plays are deleted; a folder goes once empty.
    private fun deleteUnplayedRenders(saved: List<EditorMusicEffect>) {
        // Paths are compared with the play Uri paths. walkBottomUp visits a folder's files before
        // the folder itself.
        val played = saved.map { it.playUri.path }
        draftManager.current.value.dir.walkBottomUp()
            .filter { it.name.startsWith("transformed_") && it.path !in played }
            .forEach { it.delete() }
    }

    // The range is in percent of the source. The requested length is clamped by
    // calcAvailableDuration at the effect's own timeline spot, and the trimmer's fades and volume
    // are copied in. Selection and the repository change only when the list update succeeds.
    fun applyTrimRange(range: Range<Float>) {
        val effect = getSelectedEffectLive().value
        if (effect != null) {
            val startMs = range.lower * effect.sourceDurationMs / 100
            val durationMs = (range.upper * effect.sourceDurationMs / 100 - startMs).roundToLong()
            val availableDurationMs =
                calcAvailableDuration(effect.timelineIndex, effect.startOnTimelineMs, durationMs)
            val fadeEffect = trimmerState.value?.fadeEffect ?: FadeParams.empty()
            val trimStartMs = startMs.roundToLong()
            val trimmedEffect = effect.copy(
                startOnSourceMs = trimStartMs,
                volume = trimmerState.value?.volume ?: 1.0f,
                effectDurationMs = availableDurationMs,
                normalSpeedEffectDurationMs = availableDurationMs,
                fadeEffect = fadeEffect
            ).adjustToVideo(videoDurationMs)
            if (updateEffect(trimmedEffect)) {
                applySelection(trimmedEffect)
                effectRepository.addItem(trimmedEffect)
            }
        }
    }

    // Changed when either volume moved, the count differs, or any effect differs from the one at
    // the same position in the initial list, so a reordering also counts as a change.
    fun hasChanges(): Boolean {
        if (hasVolumeChanged()) {
            return true
        }
        val currentEffects = effects
        if (currentEffects.size != initialEffects.size) {
            return true
        }
        for ((current, initial) in currentEffects.asSequence().zip(initialEffects.asSequence())) {
            if (current.isDifferentFrom(initial)) {
                return true
            }
        }
        return false
    }

    // Keeps the equalizer list's checked item in step with the newly selected effect.
    override fun applySelection(effect: EditorMusicEffect) {
        setSelectedEffectValue(effect)
        equalizerEffectsHandler.markChecked(effect.equalizerEffect)
    }

    // Stored in the repository and baked into videoRanges, which are re-sent at the current
    // position.
    fun setAdditionalVolume(volume: Float) {
        effectRepository.setAdditionalSourceVolume(volume)
        videoRanges = applyVolume(videoRanges, volume)
        videoPlayer?.setRanges(videoRanges, time = getPositionLive().value ?: 0)
    }

    fun setOriginalVolume(volume: Float) {
        effectRepository.videoVolume = volume
        videoPlayer?.setVolume(volume)
        _originalVolume.value = volume
    }

    // Restores the repository and original volume, and deletes files of effects added this
    // session and the renders of this session's presets, which no saved track plays.
    fun discardChanges() {
        // The repository gets the initial list and volumes back. Only the original volume is
        // pushed to the player here.
        effectRepository.effectItems = initialEffects
        effectRepository.videoVolume = initialOriginalVolume
        effectRepository.setAdditionalSourceVolume(initialAdditionalVolume)
        videoPlayer?.setVolume(initialOriginalVolume)

        val initialUuids = initialEffects.map { it.uuid }
        effects
            .filter { !initialUuids.contains(it.uuid) }
            .forEach { deleteEffectFiles(it) }
        deleteUnplayedRenders(initialEffects)
    }

    // Sets the mode directly, so it must run on the main thread; showEditMusic and the recorder
    // paths use postValue instead.
    fun setViewState(viewState: ViewState) {
        _viewState.value = viewState
    }

    // The list shows at once without wave data. When loading finishes, only waveData is copied
    // onto effects still in the current list, matched by uuid, so edits and removals made
    // meanwhile are kept.
    fun setInitialEffects(musicEffects: List<EditorMusicEffect>) {
        initialEffects = musicEffects
        setEffectListInternal(musicEffects)
        effectRepository.addEffectsListener(effectsObserver)
        videoPlayer?.setMusicEffects(musicEffects)
        viewModelScope.launch(AppDispatchers.io) {
            val filledEffects = musicEffects.map { getMusicEffectWithWaveData(it) }
            withContext(Dispatchers.Main) {
                setEffectListInternal(effects.map { current ->
                    filledEffects.firstOrNull { it.uuid == current.uuid }
                        ?.let { current.copy(waveData = it.waveData) } ?: current
                })
            }
        }
    }

    // Either volume may be null and is then left as it is. Wrapping the changes in a simulated
    // drag pauses playback once and resumes it afterwards only if it was playing.
    fun restoreVolumes(previousOriginalVolume: Int?, previousAdditionalVolume: Int?) {
        val hasPreviousVolumes = previousOriginalVolume != null || previousAdditionalVolume != null
        if (hasPreviousVolumes) handleVolumeChanges(true)
        if (previousOriginalVolume != null) setOriginalVolume(previousOriginalVolume.toVolume())
        if (previousAdditionalVolume != null) setAdditionalVolume(previousAdditionalVolume.toVolume())
        if (hasPreviousVolumes) handleVolumeChanges(false)
    }

    // Sets the baseline for hasVolumeChanged and discardChanges, so it must run before any volume
    // edit.
    fun captureVolumes() {
        initialOriginalVolume = effectRepository.videoVolume
        initialAdditionalVolume = effectRepository.additionalVolume
        _originalVolume.value = initialOriginalVolume
    }

    // Only effects added in this session can be removed.
    override fun isEffectRemovable(effect: EditorMusicEffect): Boolean =
        initialEffects.none { it.uuid == effect.uuid }

    // Example: a 10000 ms video at position 9000 with a 2000 ms minimum leaves 1000 ms, so the
    // user gets a message and nothing starts.
    fun startVoiceRecording() {
        val position = getPositionLive().value ?: 0
        if (videoDurationMs - position < musicEditorConfig.minVoiceRecordingMs) {
            messageEvent.value = Event(MusicEditorMessage.NotEnoughTimeForRecording)
        } else {
            launchVoiceRecording()
            setPlayState(true)
            _recordingEvents.value = Event(RecordingEvent(true, position))
        }
    }

    // While playing, only actions with visibilityMode 3 are flagged. While paused, every action
    // except mode 2 is flagged.
    fun getActionItems(playing: Boolean): List<EditorActionItem> =
        actionsProvider.provide().map { action ->
            EditorActionItem(
                action,
                if (playing) action.visibilityMode == 3 else action.visibilityMode != 2
            )
        }

    // Tracks and camera tracks get Edit and Delete, voice records get Effects as well, and
    // anything else, including null, gets none.
    fun getActionsFor(effect: EditorMusicEffect?): List<TimelineAction> {
        return when (effect?.type) {
            MusicEffectType.TRACK,
            MusicEffectType.CAMERA_TRACK -> listOf(TimelineAction.Edit(), TimelineAction.Delete())

            MusicEffectType.VOICE -> listOf(TimelineAction.Effects(), TimelineAction.Edit(), TimelineAction.Delete())

            else -> emptyList()
        }
    }

    // The event carries the stop position, which finishVoiceRecording reads again as the end of
    // the record.
    fun stopVoiceRecording() {
        setViewState(ViewState.STOP_VOICE_RECORDING)
        val position = getPositionLive().value ?: 0
        _recordingEvents.value = Event(RecordingEvent(false, position))
        finishVoiceRecording()
    }

    // The effect is first fitted to the video length. The repository is updated only when the base
    // class actually replaced it.
    fun updateEffect(effect: EditorMusicEffect): Boolean {
        val adjustedEffect = effect.adjustToVideo(videoDurationMs)
        val isUpdated = super.replaceEffect(adjustedEffect)
        if (isUpdated) {
            effectRepository.addItem(adjustedEffect)
        }
        return isUpdated
    }

    // Like setFadeOut but for the fade-in, and a no-op without trimmer state.
    fun setFadeIn(milliseconds: Int) {
        val state = trimmerState.value ?: return
        val fadeEffect = state.fadeEffect.copy(fadeIn = milliseconds.toLong())
        _trimmerState.value = state.copy(fadeEffect = fadeEffect)
        editMusicPlayer.setFadeEffect(fadeEffect)
    }

    val shouldResetVideoAfterChanged: Boolean
        get() = true

    companion object {
        private const val TAG = "MusicEditorViewModel"
    }
}
