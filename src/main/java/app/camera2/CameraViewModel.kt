/*
 * Runs a camera capture screen. Button taps become photo and video recording states, and commands
 * go to the capture engine returned by sdkManagerProvider. Results reach the UI through LiveData.
 * Callbacks in cameraListener feed progress, finished clips and errors back; clips collect in
 * recordedVideos and are saved through cameraSessionHelper. videoState, photoState,
 * recordingSettings and the LiveData fields are shared state that most methods read and write. A
 * video take moves through Idle, Preparing (record click), Recording (resumeRecording), Stopping
 * (stopVideoRecording) and back to Idle (onVideoRecorded). initCamera must run before engine
 * callbacks and PiP layout updates take effect, and release undoes its observer registration.
 */
package app.camera2

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.arch.core.util.Function
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.alert.DialogHost
import app.effects.media.AspectRatioProvider
import app.effects.media.BackgroundEffectProvider
import app.effects.media.BaseEffectProvider
import app.effects.media.BackgroundSource
import app.effects.media.RecordingType
import app.effects.media.GalleryMode
import app.effects.media.MediaPickerContract
import app.effects.media.PictureSaver
import app.effects.media.TrackPickerContract
import app.camera.CameraConfig
import app.camera.CameraFacingManager
import app.camera.CameraSessionHelper
import app.camera.CheckableThumbsHolder
import app.camera.PipConfig
import app.camera.PipLayoutProvider
import app.camera.SupportedTypes
import app.camera.SlideshowVideoDurationProvider
import app.camera.TimerActionProvider
import app.camera.TimerEntry
import app.camera.TimerStateProvider
import gallery.CheckableThumb
import app.camera.domain.MaxDurationReachedException
import app.camera.domain.MuteMicConfig
import app.camera.domain.NotEnoughStorageException
import app.camera.domain.PipLayoutAction
import app.camera.domain.PipLayoutSettings
import app.camera.domain.PipVideoData
import app.camera.domain.RecordedVideos
import app.config.LicenseController
import app.draft2.CheckableData
import app.draft2.EffectKeys
import app.draft2.FileValidationResult
import app.draft2.FileValidator
import app.draft2.LatestMediaUriSource
import app.draft2.MediaMetadataReader
import app.draft2.SessionData
import app.draft2.SessionHolder
import app.draft2.MusicPlaybackParams
import app.draft2.TrackData
import app.draft2.SoundKind as TrackFilter
import app.draft2.TrackValidator
import app.editor3.TrimmerParams as TrimParams
import app.draft2.VideoPlayer
import app.effects2.CoroutineDispatchers
import app.effects2.HardwareClassProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import pip.params.PiPParamsComposition as PipLayout
import app.media.MediaDurationProvider
import app.media.MediaFileNamer
import app.media.RecordingParams
import app.media.VideoDetails
import app.media3.EmptyMediaItem
import app.media3.MediaItem
import app.media3.MediaRepository
import app.media3.VideoMediaItem
import app.effects2.CacheRegistry as SessionCache
import app.ui2.isEmptyUri
import app.ui2.EffectSorter
import app.resetdialog.ResetDialogLauncher
import app.sound.getMusicVolume
import app.ui.ContentPicker
import app.ui.Event
import app.ui.ZoomLevel
import app.util.trigger
import camera.capture.AudioCaptureMode
import camera.capture.CameraFacing
import camera.capture.CameraListener
import camera.capture.RecordedVideoInfo
import camera.capture.SdkManagerProvider
import camera.CameraAREffectHandler
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.e_2
import com.fenriro.sdk.core.effects.e_2 as CheckableArEffect
import gallery.InvalidFileException
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pip.PictureInPictureSourceParams
import pip.scaleFor as toPipVolume

/**
 * The collaborators are injected. bundle is read only for the recording-without-mask flag, and
 * maxGalleryVideoSources caps how many items the NORMAL gallery picker may return.
 */
internal class CameraViewModel(
    private val cameraConfig: CameraConfig,
    private val supportsTrimRecordedVideo: Boolean,
    private val confirmationDialogProvider: DialogHost,
    private val trackDataValidator: TrackValidator,
    private val timerActionProvider: TimerActionProvider,
    private val timerStateProvider: TimerStateProvider,
    private val resetDialogProvider: ResetDialogLauncher,
    private val predefinedPictureInPictureVideo: PictureInPictureSourceParams,
    application: Application,
    private val arEffectHandler: CameraAREffectHandler,
    private val cameraSessionHelper: CameraSessionHelper,
    private val audioTrackHolder: SessionHolder,
    private val audioPlayer: VideoPlayer,
    private val lastMediaResourceProvider: LatestMediaUriSource,
    private val imageToVideoMaker: PictureSaver,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val slideshowVideoDurationProvider: SlideshowVideoDurationProvider,
    private val hardwareClassProvider: HardwareClassProvider,
    private val musicTrackProvider: ContentPicker<TrackData, Fragment>,
    private val mediaContentProvider: ContentPicker<List<Uri>, Fragment>,
    private val musicPlaybackParams: MusicPlaybackParams,
    private val checkableThumbsHolder: CheckableThumbsHolder,
    private val cameraFacingManager: CameraFacingManager,
    private val videoValidator: FileValidator,
    private val pipLayoutProvider: PipLayoutProvider,
    private val maxGalleryVideoSources: Int,
    private val simpleMediaDataProvider: MediaRepository,
    private val muteMicConfig: MuteMicConfig,
    private val videoDurationExtractor: MediaDurationProvider,
    private val audioDurationExtractor: MediaDurationProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val recordingModesProvider: SupportedTypes,
    private val sdkManagerProvider: SdkManagerProvider,
    private val bundle: Bundle
) : AndroidViewModel(application) {

    // Set when a stop click arrives before the take has reached the minimum duration. While it is
    // true, further clicks cannot schedule a second stop; stopRecordingRunnable clears it after it
    // stops the recording.
    private var isStopScheduled: Boolean = false
    // Latest progress in ms of the current take. It feeds the delayed-stop calculation, and
    // onVideoRecorded puts it back to 0.
    private var recordedProgress: Int = 0
    // Length in ms of the selected track, written only by VideoFileProperty. A value of 0 (no
    // track or unreadable file) makes getMaxRecordingDuration ignore the track.
    private var trackDuration: Long = 0L
    // Stop point measured from the start of the current take; 0 means no timer stop. Set by
    // startTimer or by an enabled effect, and cleared when a recording is stopped or started
    // without a timer.
    private var timerStopDuration: Long = 0L
    private var selectedGalleryResource: MediaItem? = null
    private var isTimerUsed: Boolean = false
    // Milliseconds of video the free storage can hold. It is refreshed by
    // updateAvailableRecordingTime before each start check, so it can be stale during a take.
    private var availableRecordingTime: Long = 0L

    // Computed on first read without locking. A missing key counts as enabled, so masks become
    // mandatory only when the bundle explicitly carries false.
    private val isRecordingWithoutMaskEnabled by lazy(LazyThreadSafetyMode.NONE) {
        bundle.getBoolean("ENABLE_RECORDING_WITHOUT_MASK", true)
    }

    // Init blocks and property initializers run in declaration order. This block therefore picks
    // the max duration before videoDuration below reads it. A positive saved duration wins;
    // otherwise the last configured duration is used; otherwise the current max stays. Example:
    // saved 0 and durations [15000, 60000] give 60000.
    init {
        val cachedDuration = cameraSessionHelper.savedDurationMs
        if (cachedDuration != null && cachedDuration > 0L) {
            cameraConfig.setMaxDuration(cachedDuration)
        } else {
            val lastDuration = cameraConfig.getDurations().lastOrNull()
            cameraConfig.setMaxDuration(lastDuration ?: cameraConfig.getMaxDuration())
        }
        // With mask-free recording disabled, the engine is told a mask is required. The record and
        // photo buttons are then gated by runIfMaskAllowed on maskApplied.
        if (!isRecordingWithoutMaskEnabled) {
            sdkManagerProvider.provide().requireMask()
        }
    }

    // Null when the predefined uri is empty, fails validation, or its duration cannot be read.
    // isPipMode, the PiP volume, the clip audio and the duration cap all depend on whether this is
    // null.
    private val pipVideo: PipVideoData? = createPipVideo(predefinedPictureInPictureVideo)
    private val galleryEvent = MutableLiveData<Event<BaseState>>()
    // Both limits are read from cameraConfig once, at construction; later config changes do not
    // reach this object.
    private val recordedVideos = RecordedVideos(maxTotalDuration = cameraConfig.getMaxTotalDuration(), minTotalDuration = cameraConfig.getMinRecordingDuration())
    private val timerEntry = MutableLiveData(TimerEntry(0L))
    private val videoDuration = MutableLiveData(cameraConfig.getMaxDuration())

    // The initial value bypasses the setter. Later assignments, coming from surfaceChanged,
    // rebuild the PiP layouts only when the value really differs, and the previously checked
    // position is kept.
    var surfaceParams = SurfaceParams(0, getVideoSize())
        set(value) {
            if (field != value) {
                field = value
                refreshPipLayouts()
            }
        }

    // Must be created after surfaceParams, because createPipLayouts reads its size and rotation.
    // The first layout starts checked.
    private val pipLayouts = MutableLiveData(createPipLayouts())
    private val soundWarningVisible = MutableLiveData<Boolean>()
    // distinctUntilChanged lets a repeated true or false through only once. Wrapping each value in
    // Event lets a consumer handle each change a single time.
    private val soundWarningEvent: LiveData<Event<Boolean>> =
        soundWarningVisible.distinctUntilChanged().map { Event(it) }
    // Registered with observeForever in initCamera and removed in release. Between those calls,
    // every change to pipLayouts is pushed to the engine.
    private val pipLayoutsObserver = Observer<List<CheckableData<PipLayoutSettings>>> { onPipLayoutsChanged(it) }
    private val screenState = MutableLiveData<ScreenState>()
    private val viewState = MutableLiveData<CameraViewState>(CameraViewState.Idle())
    private val effectSelection = MutableLiveData<Event<EffectSelectionState>>()
    private val photoLive = MutableLiveData<Event<Bitmap>>()
    private val resetEvent = MutableLiveData<Event<Unit>>()
    private val videoDetailsLive = MutableLiveData<Event<VideoDetails>>()
    private val recordingFinishedEvent = MutableLiveData<Event<Unit>>()
    private val limitErrorEvent = MutableLiveData<Event<Exception>>()
    // These six LiveData objects are taken from arEffectHandler, not created here, so writes by
    // either side are visible to both.
    private val effectErrorEvent = arEffectHandler.getErrorState()
    private val maskApplied = arEffectHandler.getChangedState()
    private val backgroundEvent = arEffectHandler.getCheckedState()
    private val effectsAvailable = arEffectHandler.getEffectsAvailable()
    private val arEffects = arEffectHandler.getEffectsList()
    private val effectsLive = arEffectHandler.getActionDataState()
    private val storageLimitEvent = MutableLiveData<Event<Unit>>()
    private val stopEventLive = MutableLiveData<Event<Unit>>()
    private val recordingErrorEvent = MutableLiveData<Event<Throwable>>()
    // Must never be null, because getSpeed throws when it is. It starts at the default playback
    // speed and changes only through setSpeed.
    private var videoRecordSpeed = MutableLiveData(DEFAULT_CAMERA_SPEED)
    private val cameraFacing = MutableLiveData(cameraFacingManager.getFacing())
    private val _flashlightEnabled = MutableLiveData(false)
    private val micMuted = MutableLiveData(false)
    private val recordedDurationsEvent = MutableLiveData<Event<List<Long>>>()
    private val maskRequiredEvent = MutableLiveData<Event<Unit>>()
    private val headphonesEvent = MutableLiveData<Event<Boolean>>()
    private var sessionRestored = false
    private val countdownSeconds = MutableLiveData<Int>()
    private val countdownValue = MutableLiveData<Int>()
    private val debugMessage = MutableLiveData<String>()
    private val renderFps = MutableLiveData<Float>()
    private val cameraFps = MutableLiveData<Float>()
    private val captureInfo = MutableLiveData<Pair<Int, Long>>()
    private val screenSizeParams = MutableLiveData<ScreenSizeParams>()
    private val previewSize = MutableLiveData<Pair<Int, Int>>()
    private val recordingStatus = MutableLiveData<Boolean>()
    private val recordingProgress = MutableLiveData(0)
    private val recordMode = MutableLiveData<Event<RecordMode>>()
    // Starts with Event(false), so an observer attached before any recording sees an inactive
    // state.
    private val recordingActiveEvent = MutableLiveData(Event(false))

    // The screen is reset before the stop. isStopScheduled is cleared last so a later click can
    // schedule again. A take whose frames began after the tap has not yet reached the minimum
    // when the delay ends: it goes on for the rest (one without frames stops then).
    private val stopRecordingRunnable: Runnable = Runnable {
        // Example: min 3000 ms, progress 1200 ms, scale 1 repost the runnable after 1800 ms. With
        // progress 0 the range check fails and the stop goes ahead at once.
        if (recordedProgress in 1 until getMinRecordingDuration()) {
            handler.postDelayed(stopRecordingRunnable, calculateStopDelay(recordedProgress))
            return@Runnable
        }
        resetScreenState()
        stopVideoRecording()
        isStopScheduled = false
    }
    // Bound to the main looper, so the runnable may set LiveData values directly. It is declared
    // after the runnable that uses it; that works because the runnable body only runs once posted.
    private val handler = Handler(Looper.getMainLooper())

    // Progress callbacks are ignored until the recorder reports a fresh start
    private var awaitingProgressReset: Boolean = true

    @Suppress("UNCHECKED_CAST")
    private val galleryThumbsLive =
        checkableThumbsHolder.thumbs as LiveData<List<CheckableThumb>>
    private val trimEvent = MutableLiveData<Event<TrimParams>>()
    private val fileNamer = MediaFileNamer()
    // Left empty until loadColorEffects binds it to the handler's checkable effects.
    private val colorEffects = MediatorLiveData<List<e_2>>()
    private val trackData: LiveData<TrackData?> = audioTrackHolder.sessionLiveData

    // Every assignment goes through VideoFileProperty.afterChange, which recomputes trackDuration
    // from the file. Assigning directly here would bypass nothing; the delegate always runs.
    private var selectedTrackData: TrackData? by VideoFileProperty(null, application)

    // True after startPreview, and false after stopPreview or an engine onCameraClosed.
    private val cameraOpened = MutableLiveData(false)
    // Consumed by shouldOpenPip, so the PiP settings open automatically at most once per view
    // model.
    private var isPipFirstOpen: Boolean = true

    // Engine callbacks. Most of them set LiveData through value, which requires the main thread;
    // the fps and capture-info callbacks use postValue instead.
    private val cameraListener = object : CameraListener {

        // The recorder's additional audio source is kept only when the PiP video has an audio
        // track. A null PiP uri, unreadable metadata or a silent video all give Uri.EMPTY. use
        // closes the metadata reader.
        private fun getPipAudioUri(info: RecordedVideoInfo, pipVideoUri: Uri?): Uri {
            if (pipVideoUri == null) {
                return Uri.EMPTY
            }
            val mediaInfo = MediaMetadataReader.open(application.applicationContext, pipVideoUri)
            return if (mediaInfo?.use { it.hasAudio } ?: false) {
                info.additionalAudioSource?.toUri() ?: Uri.EMPTY
            } else {
                Log.w("CameraViewModel", "Pip video does not have audio!")
                Uri.EMPTY
            }
        }

        override fun onCountdownSecondsChanged(value: Int) {
            countdownSeconds.value = value
        }

        override fun onCameraClosed() {
            cameraOpened.value = false
        }

        // Idle is set first so stopVideoRecording takes its else branch and does not send
        // stopRecording to the SDK again; the screen leaves the recording state.
        override fun onRecordingError(error: Throwable) {
            recordingErrorEvent.value = Event(error)
            videoState = VideoRecordingState.Idle
            stopVideoRecording()
            recordingActiveEvent.value = Event(false)
            resetScreenState()
        }

        override fun onPhotoTaken(picture: Bitmap) {
            onPictureTaken(picture)
        }

        // A message while a photo is being taken means it failed: the screen leaves the capture.
        override fun onErrorMessage(errorMessage: String) {
            getEffectErrorEvent().value = Event(Exception(errorMessage))
            // Only the Capturing photo state is rolled back; errors during video or idle states
            // change nothing but the error event.
            if (photoState == PhotoState.Capturing) updateScreenState(ScreenState.Idle(recordingSettings))
        }

        override fun onRenderFps(fps: Float) {
            renderFps.postValue(fps)
        }

        override fun onCameraFps(fps: Float) {
            cameraFps.postValue(fps)
        }

        override fun onCaptureInfo(iso: Int, exposureTime: Long) {
            captureInfo.postValue(Pair(iso, exposureTime))
        }

        override fun onDebugMessage(debugMessage: String) {
            this@CameraViewModel.debugMessage.value = debugMessage
        }

        override fun onPreviewSizeChanged(width: Int, height: Int) {
            previewSize.value = Pair(width, height)
        }

        override fun onPhotoTaken(photo: ByteBuffer, width: Int, height: Int) {
            savePhoto(photo, width, height)
        }

        // The music follows the recorder: it starts at the position computed from the clips so far
        // when recording begins, and it pauses when recording ends.
        override fun onRecordingStatusChanged(recording: Boolean) {
            recordingStatus.postValue(recording)
            if (recording) {
                startPlayer()
            } else {
                pausePlayer()
            }
        }

        override fun onCountdownValueChanged(value: Int) {
            countdownValue.value = value
        }

        override fun onVideoRecorded(info: RecordedVideoInfo) {
            // A zero-length take is neither stored nor saved, but the steps after this block still
            // run, so the state and screen are reset either way.
            if (info.durationMs > 0L) {
                val pipVideoUri = pipVideo?.params?.uri
                val audioUri = getPipAudioUri(info, pipVideoUri)
                // The speed scale is stored per clip, which lets RecordedVideos report a total
                // duration and a real duration that can differ.
                recordedVideos.add(
                    CameraVideoDetails(
                        durationMs = info.durationMs,
                        speed = getSpeed().scale,
                        sourceUri = info.videoSource.toUri(),
                        pipApplied = pipVideoUri != null,
                        additionalAudioSourceUri = audioUri,
                        containsAudio = info.containsAudio
                    )
                )
                // The analytics params are built here on the main thread, so they capture the
                // effect state at the moment the take finished, before the background save.
                val effects = buildAnalyticsParams()
                val type = if (pipVideoUri != null) RecordingType.PIP else RecordingType.CAMERA
                viewModelScope.launch(CoroutineDispatchers.io) {
                    cameraSessionHelper.saveSession(
                        info.videoSource.toUri(), effects, pipVideoUri != null, type, info.containsAudio, audioUri
                    )
                }
            }
            // Pushes the new total to the engine so its timeline includes this clip before the UI
            // gets the durations list.
            syncRecordedDuration()
            videoState = VideoRecordingState.Idle
            resetScreenState()
            recordedDurationsEvent.value = Event(recordedVideos.getRecords().map { it.durationMs })
            recordedProgress = 0
            // Re-arms the guard so stale progress from the finished take is ignored until the next
            // take reports 0.
            awaitingProgressReset = true
            getRecordingFinishedEvent().trigger()
        }

        override fun onRecordingProgress(progressMs: Int) {
            // Example: after a take, a late callback with 4000 is dropped; the first callback with
            // 0 clears the guard and is processed normally.
            if (awaitingProgressReset && progressMs > 0) {
                return
            }
            awaitingProgressReset = false
            // Progress in Preparing or Stopping is not shown and triggers no limit checks.
            if (videoState is VideoRecordingState.Recording) {
                recordingProgress.value = progressMs
                recordedProgress = progressMs
                // Storage is checked before duration. Only the storage branch emits an event;
                // reaching the duration limit just stops the take.
                if (isStorageLimitReached(progressMs)) {
                    getStorageLimitEvent().value = Event(Unit)
                    resetScreenState()
                    stopVideoRecording()
                } else if (isDurationLimitReached(progressMs)) {
                    resetScreenState()
                    stopVideoRecording()
                }
            }
        }

        override fun onEffectStateChanged(active: Boolean) {}

        override fun onFrameRendered(texture: Int, size: Size, timestamp: Long, matrix: FloatArray) {}
    }

    // The last idle settings. onErrorMessage reuses them to restore the screen after a failed
    // photo.
    private var recordingSettings = RecordingSettings()
    // Public and mutable: besides the methods below, the UI can write these states directly.
    var photoState: PhotoState = PhotoState.Idle
    var videoState: VideoRecordingState = VideoRecordingState.Idle

    // Runs after cameraListener and recordingSettings exist. recordMode must be set before
    // resetScreenState, because gallery and mute visibility depend on it. PiP forces Video mode;
    // an empty supported list also falls back to Video.
    init {
        val mode = if (isPipMode()) {
            RecordMode.Video
        } else {
            recordingModesProvider.supportedTypes().firstOrNull() ?: RecordMode.Video
        }
        recordMode.value = Event(mode)
        resetScreenState()
        // The initial mute state comes from a separate setting in PiP. Setting it also evaluates
        // the sound warning, which becomes visible in PiP when the mic stays on.
        setMicMuted(if (isPipMode()) muteMicConfig.isMutedInPip() else muteMicConfig.isMutedByDefault())
    }

    companion object {
        private val DEFAULT_CAMERA_SPEED = PlaybackSpeed.default.speed
    }

    // State of the latest gallery item, set by LoadLastGalleryCoroutine: Empty when there is no
    // usable uri, otherwise Content with that uri.
    sealed class BaseState {
        object Empty : BaseState()
        data class Content(val sourceUri: Uri) : BaseState()
    }

    // Outside PiP this does nothing. In PiP the volume is 1.0 unless echo cancelling is on; then
    // it is derived from the music volume through toPipVolume. The value is written both to the
    // params object and to the engine.
    private fun applyPipVolume(mode: AudioCaptureMode) {
        if (isPipMode()) {
            val volume = if (mode.enableEchoCanceler) {
                val applicationContext = getApplication<Application>().applicationContext
                toPipVolume(getMusicVolume(applicationContext))
            } else {
                1.0F
            }
            predefinedPictureInPictureVideo.playbackVolume = volume
            sdkManagerProvider.provide().setPipVolume(volume)
        }
    }

    private fun getFileName(): String = fileNamer.currentTimestamp() + ".mp4"

    // Long times Float gives a Float, which is rounded. Example: min 3000 ms, progress 1000 ms,
    // scale 0.5 give (2000 × 0.5) = 1000 ms.
    private fun calculateStopDelay(currentProgressMs: Int): Long =
        ((getMinRecordingDuration() - currentProgressMs) * getSpeed().scale).roundToLong()

    // When recording is not allowed, the block is skipped and maskRequiredEvent tells the UI a
    // mask must be applied first.
    private fun runIfMaskAllowed(block: () -> Unit) {
        if (isRecordingAllowed()) {
            block()
        } else {
            maskRequiredEvent.value = Event(Unit)
        }
    }

    // Masks are offered only when the config enables them and recording without a mask is allowed;
    // the button also needs hasMasks in resetScreenState.
    private fun isMasksAvailable(): Boolean = cameraConfig.isMasksEnabled() && isRecordingWithoutMaskEnabled

    private fun resetPlayer() {
        audioPlayer.reset(true)
    }

    // Only surfaceChanged acts. It keeps the rotation, replaces the size, and lets the
    // surfaceParams setter rebuild the PiP layouts.
    private fun observeSurface(view: SurfaceView) {
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                surfaceParams = surfaceParams.copy(size = Size(width, height))
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
    }

    private fun hasMasks(): Boolean = arEffectHandler.hasMasks()

    private fun setMicMuted(muted: Boolean) {
        micMuted.value = muted
        updateSoundWarning()
    }

    // The old value is OR'ed in, so once the warning is true it stays true. Example: PiP with the
    // mic on gives true; muting later keeps it true, and distinctUntilChanged then emits nothing
    // new.
    private fun updateSoundWarning() {
        val visible = soundWarningVisible.value ?: false
        val muted = micMuted.value ?: false
        soundWarningVisible.value = visible || isPipMode() && !muted
    }

    private fun getVideoSize(): Size {
        val resolution = mediaResolutionProvider.recordResolution
        return mediaSizeResolver.resolveSize(resolution, aspectRatioProvider.provide())
    }

    // With the mute option enabled, audio is captured exactly when the mic is not muted (null
    // counts as unmuted). Without it, audio is captured only while the music player is not
    // playing.
    private fun shouldCaptureAudio(): Boolean {
        if (cameraConfig.isMuteMicEnabled()) {
            if (!(micMuted.value ?: false)) {
                return true
            }
        } else if (!isPlayerPlaying()) {
            return true
        }
        return false
    }

    private fun clearMask() {
        arEffectHandler.clearMask()
    }

    // A checked position outside the list, such as -1, leaves every entry unchecked.
    private fun createPipLayouts(checkedPosition: Int = 0): List<CheckableData<PipLayoutSettings>> =
        pipLayoutProvider.provide(surfaceParams.size, surfaceParams.rotation)
            .mapIndexed { index, settings -> CheckableData(settings, index == checkedPosition) }

    // The slideshow duration is checked at speed factor 1. On failure, NotEnoughStorageException
    // goes out through limitErrorEvent.
    private fun hasSpaceForSlideshow(): Boolean {
        val duration = slideshowVideoDurationProvider.getDuration()
        val hasSpace = cameraSessionHelper.hasEnoughStorage(duration, 1F)
        if (!hasSpace) {
            limitErrorEvent.value = Event(NotEnoughStorageException())
        }
        return hasSpace
    }

    // Example: max 60000 ms, recorded 55000 ms and a 5000 ms slideshow pass, since 5000 <= 5000; a
    // 5001 ms slideshow fails and emits MaxDurationReachedException.
    private fun canAddSlideshow(): Boolean {
        val recorded = recordedVideos.getTotalDuration()
        val maxDuration = getMaxRecordingDuration()
        val canAdd = slideshowVideoDurationProvider.getDuration() <= maxDuration - recorded
        if (!canAdd) {
            limitErrorEvent.value = Event(MaxDurationReachedException())
        }
        return canAdd
    }

    // Storage is refreshed first so canRecordMore sees current free space. The && short-circuits,
    // so limit errors are emitted only when videoState is Idle.
    private fun canStartVideoRecording(): Boolean {
        updateAvailableRecordingTime()
        return videoState is VideoRecordingState.Idle && canRecordMore()
    }

    // The checks short-circuit in order: a busy photo state emits nothing, and the storage check
    // runs, possibly emitting its own error, only after the duration check passes.
    private fun canTakePhoto(): Boolean =
        photoState == PhotoState.Idle && canAddSlideshow() && hasSpaceForSlideshow()

    // Only a background effect uses the thumb selected in checkableThumbsHolder; every other
    // provider, or no selection, gets EmptyBackground.
    private fun getBackgroundSelection(actionData: BaseEffectProvider): BackgroundSource =
        if (actionData is BackgroundEffectProvider) {
            val resource = checkableThumbsHolder.selected
            if (resource != null) BackgroundSource.BackgroundFile(resource) else BackgroundSource.EmptyBackground
        } else {
            BackgroundSource.EmptyBackground
        }

    private fun updateAvailableRecordingTime() {
        // Free storage expressed in bits
        val availableBits = StatFs(cameraSessionHelper.recordingsDir.path).availableBytes * 8.0F
        val size = getVideoSize()
        // Whole seconds, with a 0.8 margin, converted to ms. Example: 1,000,000,000 free bytes are
        // 8e9 bits. With a bitrate of 10,000,000 that is 800, times 0.8 gives 640 s,
        // stored as 640,000 ms. Float arithmetic makes this approximate for large volumes.
        val seconds = floor(
            availableBits / RecordingParams.computeBitrateWithAudio(size.width, size.height, getSpeed().scale) * 0.8F
        ).toLong()
        availableRecordingTime = TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS)
    }

    // Example: a 30000 ms track with fromMs 5000 and 70000 ms recorded gives loops 2. With repeat
    // the position is 5000 + 10000 = 15000; without it, 75000. A zero track length keeps loops at
    // 0, so the modulo branch is never reached. With no track, or a failed read, the total
    // recorded duration is returned.
    private fun getMusicPosition(repeat: Boolean): Long {
        val trackData = selectedTrackData
        if (trackData != null) {
            var position: Long? = null
            try {
                val trackLength = if (trackData.isRemote) {
                    trackData.durationMs
                } else {
                    audioDurationExtractor.getDurationMsFromPath(trackData.localUri.toFile().path)
                }
                // With speed-synced music the total duration is used; otherwise the real duration,
                // as RecordedVideos reports each.
                val recorded = if (cameraConfig.isMusicSpeedSynced()) {
                    recordedVideos.getTotalDuration()
                } else {
                    recordedVideos.getRealDuration()
                }
                val loops = if (trackLength > 0L) recorded / trackLength else 0L
                position = if (repeat && loops >= 1L) {
                    trackData.fromMs + abs(recorded % trackLength)
                } else {
                    trackData.fromMs + recorded
                }
            } catch (e: IOException) {
                Log.w("CameraViewModel", "DurationExtractor exception: " + e.message)
            } catch (e: IllegalArgumentException) {
                Log.w("CameraViewModel", "DurationExtractor exception: " + e.message)
            }
            if (position != null) {
                return position
            }
        }
        return recordedVideos.getTotalDuration()
    }

    // Either the flag allows mask-free recording or the handler reports a mask applied; a null
    // state counts as no mask.
    private fun isRecordingAllowed(): Boolean = isRecordingWithoutMaskEnabled || maskApplied.value == true

    // applyMask runs the handler on the io dispatcher, while applyBeauty below makes the same call
    // on the main dispatcher.
    private fun applyMask() {
        viewModelScope.launch(CoroutineDispatchers.io) {
            arEffectHandler.applyMask()
        }
    }

    private fun applyBeauty() {
        viewModelScope.launch(Dispatchers.Main) {
            arEffectHandler.applyMask()
        }
    }

    private fun getMaxTotalDuration(): Long = cameraConfig.getMaxTotalDuration()

    private fun savePhoto(bitmap: Bitmap) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            MakeVideoFromBitmapCoroutine(this@CameraViewModel, bitmap).run()
        }
    }

    // A null track resets the player; otherwise only the source changes and playback waits for
    // startPlayer.
    private fun updatePlayer(trackData: TrackData?) {
        if (trackData == null) {
            resetPlayer()
        } else {
            loadTrack(trackData.localUri)
        }
    }

    // Keeps the checked index when the layouts are rebuilt for a new surface. If nothing is
    // checked, indexOfFirst gives -1, which is clamped to 0.
    private fun refreshPipLayouts() {
        val index = (getPipLayouts().value ?: emptyList()).indexOfFirst { it.checked }
        pipLayouts.value = createPipLayouts(max(0, index))
    }

    private fun pausePlayer() {
        audioPlayer.pause()
    }

    private fun isPlayerPlaying(): Boolean = audioPlayer.isPlaying()

    private fun createPipVideo(params: PictureInPictureSourceParams): PipVideoData? {
        var pipVideo: PipVideoData? = null
        // The validator runs only for a non-empty uri. Any failure here, including duration read
        // errors that are only logged, leaves pipVideo null and the screen out of PiP mode.
        if (params.uri != Uri.EMPTY && videoValidator.validate(params.uri) == FileValidationResult.VALID_FILE) {
            try {
                val duration = videoDurationExtractor.getDurationMs(getApplication<Application>(), params.uri)
                pipVideo = PipVideoData(params, duration)
            } catch (e: IllegalArgumentException) {
                Log.w("CameraViewModel", "DurationExtractor exception: " + e.message)
            } catch (e: IOException) {
                Log.w("CameraViewModel", "DurationExtractor exception: " + e.message)
            }
        }
        return pipVideo
    }

    // Outside PiP the engine always gets the DEFAULT layout. In PiP it gets the checked entry's
    // layout; with nothing checked, nothing is sent.
    private fun onPipLayoutsChanged(list: List<CheckableData<PipLayoutSettings>>) {
        if (!isPipMode()) {
            sdkManagerProvider.provide().setPipLayout(PipLayout.DEFAULT)
            return
        }
        val settings = list.firstOrNull { it.checked }?.data
        if (settings != null) {
            sdkManagerProvider.provide().setPipLayout(settings.layout)
        }
    }

    // The position is computed before any source change. Remote tracks get their source set again
    // and never auto-repeat; local tracks use the repeat flag. With no track, only the speed may
    // change.
    private fun startPlayer() {
        val repeat = musicPlaybackParams.isRepeat()
        val position = getMusicPosition(repeat)
        if (cameraConfig.isMusicSpeedSynced()) {
            audioPlayer.setSpeed(getSpeed().scale)
        }
        val trackData = selectedTrackData
        if (trackData != null) {
            if (trackData.isRemote) {
                audioPlayer.setSource(trackData.url.toUri())
                audioPlayer.setAutoPlay(false, position)
            } else {
                audioPlayer.setAutoPlay(repeat, position)
            }
        }
    }

    // Example: scale 2 gives ceil(33.33) = 34; scale 0.5 gives ceil(133.33) = 134; a null speed
    // uses 1 and gives 67.
    private fun getProgressStep(): Float =
        ceil(66.666664F / (videoRecordSpeed.value?.scale ?: 1.0F))

    private fun loadTrack(uri: Uri) {
        audioPlayer.setSource(uri)
    }

    // Only the last path segment of the mask url or color effect uri is kept. For example, a url
    // ending in /cat yields cat. Speed and timer entries are always added, so the list has at
    // least two items.
    private fun buildAnalyticsParams(): List<String> {
        val params = ArrayList<String>()
        if (arEffectHandler.hasChanges() || arEffectHandler.getCheckedState().value?.peekContent() == true) {
            val actionData = effectsLive.value
            if (actionData != null) {
                params.add(EffectKeys.maskKey(actionData.effectInfo.url.substringAfterLast("/")))
            }
        }
        if (arEffectHandler.isSelectionChanged) {
            params.add(EffectKeys.colorKey(arEffectHandler.selectedEffect.uri.substringAfterLast("/")))
        }
        // The speed text is looked up from the string resource of the matching PlaybackSpeed, so
        // it follows the device language.
        val currentSpeed = getVideoRecordSpeed().value ?: DEFAULT_CAMERA_SPEED
        val text = getApplication<Application>().getString(PlaybackSpeed.fromSpeed(currentSpeed).textRes)
        params.add(EffectKeys.speedKey(text))
        params.add(EffectKeys.timerKey(isTimerUsed.toString()))
        return params
    }

    fun logMaskEvent(eventName: String, maskName: String) {
        arEffectHandler.logCameraEvent(eventName, maskName)
    }

    // The download starts in viewModelScope and is cancelled with it; the selection event is sent
    // without waiting for the download.
    fun selectArEffect(checkableArEffect: e_2) {
        arEffectHandler.downloadEffect(checkableArEffect, viewModelScope)
        effectSelection.value = Event(EffectSelectionState.Selected(checkableArEffect))
    }

    // Both handlers clear the pending selection shown in the UI; they differ in what they reset in
    // the effect handler.
    fun maskEffectChanged() {
        cancelMaskCoroutine()
        effectSelection.value = Event(EffectSelectionState.Cleared)
    }

    fun colorEffectChanged() {
        cancelLutCoroutine()
        effectSelection.value = Event(EffectSelectionState.Cleared)
    }

    fun getEffectSelectionLive(): LiveData<Event<EffectSelectionState>> = effectSelection

    fun getViewStateLive(): LiveData<CameraViewState> = viewState

    fun postState(state: CameraViewState) {
        viewState.value = state
    }

    // The screen settings are reset before the view state, so observers of the Idle view state
    // read fresh settings.
    fun resetViewState() {
        resetScreenState()
        viewState.value = CameraViewState.Idle()
    }

    // Back leaves an open picker first; only the plain controls count as an active session.
    fun isSessionActive(): Boolean = viewState.value.let { it is CameraViewState.Idle || it is CameraViewState.Normal }

    // The recordings are dropped before the stop event tells the screen to finish.
    fun restartCamera() {
        viewModelScope.launch(CoroutineDispatchers.io) { ClearLastSessionCoroutine(this@CameraViewModel).run() }
    }

    fun deleteRecord(videoDetails: VideoDetails) {
        viewModelScope.launch(CoroutineDispatchers.io) { DeleteRecordingCoroutine(this@CameraViewModel, videoDetails).run() }
    }

    // The recording just stopped is still being written until onVideoRecorded sets Idle.
    fun getProcessingState(): ProcessingState =
        if (videoState == VideoRecordingState.Stopping) ProcessingState.InProgress else ProcessingState.Idle

    // The stored clips go to the screen, which lists them again.
    fun restoreSession() {
        sessionRestored = true
        updateCurrentSession()
    }

    fun getSoundWarningEvent(): LiveData<Event<Boolean>> = soundWarningEvent

    fun getHeadphonesEventLive(): LiveData<Event<Boolean>> = headphonesEvent

    // Each call returns a new mapped LiveData, so callers should keep one instance rather than
    // call this repeatedly.
    fun getGalleryOpenedLive(): LiveData<Boolean> =
        viewState.map { it is CameraViewState.ColorEffects || it is CameraViewState.Masks }

    fun isNewSession(): Boolean = !sessionRestored

    // Only a single-record camera ties the record button to whether a clip exists.
    fun canToggleRecordButton(): Boolean = !cameraConfig.supportsMultiRecords()

    // Starts the music before the clip, so the capture mode sees it playing; in PiP without
    // headphones the user is asked to plug them in.
    fun startAudioRecording() {
        val audioManager = getApplication<Application>().getSystemService(AudioManager::class.java)
        if (isPipMode() && !audioManager.isWiredHeadsetOn && !audioManager.isBluetoothA2dpOn) {
            headphonesEvent.value = Event(true)
        }
        startPlayer()
    }

    fun getRenderFpsLive(): LiveData<Float> = renderFps

    fun getCameraFpsLive(): LiveData<Float> = cameraFps

    fun getCaptureInfoLive(): LiveData<Pair<Int, Long>> = captureInfo

    // Before setTopOffset is called, this returns a zero offset with the current video size.
    fun getScreenState(): ScreenSizeParams = screenSizeParams.value ?: ScreenSizeParams(0, getVideoSize())

    fun setTopOffset(params: ScreenSizeParams) {
        screenSizeParams.value = params
    }

    fun getColorEffectAppliedLive(): LiveData<Boolean> = arEffectHandler.hasChanges

    fun releasePlayer() {
        audioPlayer.release()
    }

    fun resumePlayer() {
        startPlayer()
    }

    // Moves the music to the given fraction of the track.
    fun seek(currentDurationPercent: Float) {
        // Example: a 30000 ms track at 0.25 seeks to 7500 ms; with no track, trackDuration is 0
        // and the seek goes to 0.
        audioPlayer.seekTo((trackDuration * currentDurationPercent).toLong())
    }

    fun setRecordingActive(active: Boolean) {
        recordingActiveEvent.value = Event(active)
    }

    // The background thumbnails are listed only once the gallery may be read.
    fun setGalleryPermissionGranted(granted: Boolean) {
        if (granted) {
            viewModelScope.launch(CoroutineDispatchers.io) { PrepareBackgroundCoroutine(this@CameraViewModel).run() }
        }
    }

    fun toggleArEffect(checkableArEffect: e_2) {
        arEffectHandler.selectCheckableEffect(checkableArEffect)
    }

    fun addEffect(checkableEffect: e_2) {
        arEffectHandler.selectEffect(checkableEffect)
        arEffectHandler.updateCheckableEffects()
    }

    fun applyColorEffectAsync(uri: String) {
        viewModelScope.launch(CoroutineDispatchers.io) { applyLutEffectCoroutine(uri) }
    }

    fun loadFromStorage() {
        arEffectHandler.prepareData(viewModelScope)
    }

    fun getPermissionLive(): List<Uri> = getRecordedUris()

    fun savePhoto(photo: ByteBuffer, width: Int, height: Int) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            // Rewinding makes the bitmap copy read from position 0, wherever the engine left the
            // buffer.
            photo.rewind()
            ProcessPhotoBufferCoroutine(width, height, photo, this@CameraViewModel).run()
        }
    }

    fun getTrackDataLive(): LiveData<TrackData?> = trackData

    fun getEffectsLive(): MutableLiveData<BaseEffectProvider> = effectsLive

    // Never available in PiP; otherwise both Video and Photo must be supported.
    fun isRecordModeSwitchAvailable(): Boolean =
        if (!isPipMode()) {
            recordingModesProvider.supportedTypes().containsAll(setOf(RecordMode.Video, RecordMode.Photo))
        } else {
            false
        }

    // NORMAL mode is capped at maxGalleryVideoSources items and FEATURE_BACKGROUND at one; any
    // other mode sends an empty bundle.
    fun createVideoPicker(context: Context, mode: GalleryMode): ContentPicker.PickerState<List<Uri>> {
        val bundleParam = when (mode) {
            GalleryMode.NORMAL -> MediaPickerContract.createBundle(mode, maxCount = maxGalleryVideoSources)
            GalleryMode.FEATURE_BACKGROUND -> MediaPickerContract.createBundle(mode, maxCount = 1)
            else -> bundleOf()
        }
        return mediaContentProvider.createRequest(context, bundleParam)
    }

    // Can be negative when the recorded total already exceeds a lowered max, for example after a
    // shorter track is selected.
    fun getRemainingDuration(): Long = getMaxRecordingDuration() - recordedVideos.getTotalDuration()

    fun createAudioPicker(context: Context, lastTrackData: TrackData?): ContentPicker.PickerState<TrackData> {
        // The picker is told the clip length the music must cover: the recorded total once clips
        // exist, otherwise the configured max.
        val duration = if (recordedVideos.getTotalDuration() > 0L) {
            recordedVideos.getTotalDuration()
        } else {
            cameraConfig.getMaxDuration()
        }
        val bundleParam = TrackPickerContract.createBundle(TrackFilter.ALL, lastTrackData, getMinRecordingDuration(), duration)
        return musicTrackProvider.createRequest(context, bundleParam)
    }

    fun getBackgroundEvent(): MutableLiveData<Event<Boolean>> = backgroundEvent

    fun isMusicAvailable(): Boolean = cameraConfig.isMusicEnabled() && !isPipMode()

    fun getCameraConfig(): CameraConfig = cameraConfig

    fun isBeautyAvailable(): Boolean = cameraConfig.isBeautyEnabled() && isRecordingWithoutMaskEnabled

    // Rebuilds every control's visibility from config and current clips. Gallery and mute toggles
    // appear only in Video mode, and the gallery never in PiP. Delete, next and beauty depend on
    // whether clips exist.
    fun resetScreenState() {
        val galleryVisible = if (cameraConfig.isGalleryEnabled() && !isPipMode()) {
            recordMode.value?.peekContent() == RecordMode.Video
        } else {
            false
        }
        val musicVisible = isMusicAvailable()
        val muteMicVisible = if (cameraConfig.isMuteMicEnabled()) {
            recordMode.value?.peekContent() == RecordMode.Video
        } else {
            false
        }
        val pipLayoutsVisible = isPipMode()
        val recordModesVisibility = if (isRecordModeSwitchAvailable()) View.VISIBLE else View.GONE
        val closeVisible = cameraConfig.isCloseEnabled()
        val timerVisible = timerStateProvider.isTimerAvailable()
        val switchCameraVisible = cameraConfig.isSwitchCameraEnabled()
        val flashlightVisible = cameraConfig.isFlashlightEnabled() && cameraFacing.value == CameraFacing.BACK
        val masksVisible = isMasksAvailable() && hasMasks()
        val effectsVisible = cameraConfig.isEffectsEnabled() && hasMasks()
        val speedVisible = cameraConfig.isSpeedEnabled()
        val deleteVisible = recordedVideos.hasVideos() && cameraConfig.isEditEnabled()
        val beautyVisible = isBeautyAvailable() && recordedVideos.isEmpty()
        val nextVisible = recordedVideos.hasVideos() && cameraConfig.isEditEnabled()
        val settings = RecordingSettings(
            true, galleryVisible, musicVisible, muteMicVisible, pipLayoutsVisible, recordModesVisibility,
            closeVisible, timerVisible, switchCameraVisible, flashlightVisible, 0, masksVisible, effectsVisible,
            speedVisible, deleteVisible, beautyVisible, nextVisible, 0
        )
        recordingSettings = settings
        screenState.value = ScreenState.Idle(settings)
        // A pending photo or video timer is cancelled here by returning its state to Idle;
        // Preparing and Recording are left as they are.
        if (photoState == PhotoState.Timer) {
            photoState = PhotoState.Idle
        }
        if (videoState == VideoRecordingState.Timer) {
            videoState = VideoRecordingState.Idle
        }
    }

    fun getRecordingErrorEvent(): LiveData<Event<Throwable>> = recordingErrorEvent

    fun isTrimSupported(): Boolean = supportsTrimRecordedVideo

    fun addGalleryResource(galleryResource: MediaItem) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            val details = imageToVideoMaker.saveFromUri(galleryResource.sourceUri)
            videoDetailsLive.postValue(Event(details))
        }
    }

    fun getCameraFacingLive(): LiveData<CameraFacing> = cameraFacing

    // Nothing changes when the chosen layout is already checked. A setting not in the list gives
    // -1, which unchecks every entry.
    fun selectPipLayout(settings: PipLayoutSettings) {
        val list = getPipLayouts().value ?: emptyList()
        val checkedIndex = list.indexOfFirst { it.checked }
        val newIndex = list.indexOfFirst { it.data == settings }
        if (checkedIndex != newIndex) {
            pipLayouts.value = createPipLayouts(newIndex)
        }
    }

    fun getCountdownValueLive(): LiveData<Int> = countdownValue

    fun getLimitErrorEvent(): MutableLiveData<Event<Exception>> = limitErrorEvent

    fun startTimer(stopPosition: Long) {
        runIfMaskAllowed {
            // The stop point is made relative to the next take. Example: stopPosition 20000 with
            // 15000 ms recorded gives 5000 ms.
            timerStopDuration = stopPosition - getRecordedVideos().getTotalDuration()
            if (recordMode.value?.peekContent() == RecordMode.Photo) {
                if (canTakePhoto()) {
                    photoState = PhotoState.Timer
                    isTimerUsed = true
                    updateScreenState(ScreenState.PhotoTimer(timerEntry.value ?: TimerEntry(0L)))
                }
            } else if (canStartVideoRecording()) {
                videoState = VideoRecordingState.Timer
                isTimerUsed = true
                updateScreenState(ScreenState.VideoTimer(timerEntry.value ?: TimerEntry(0L)))
            }
        }
    }

    fun getCameraOpenedLive(): LiveData<Boolean> = cameraOpened

    fun getPhotoLive(): MutableLiveData<Event<Bitmap>> = photoLive

    // Written on the io dispatcher; observers of trackData get the change from the holder, and
    // setTrackAndValidate is what updates the player.
    fun setTrack(trackData: TrackData?) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            audioTrackHolder.session = trackData
        }
    }

    fun getRecordModeLive(): LiveData<Event<RecordMode>> = recordMode

    fun getTimerActionProvider(): TimerActionProvider = timerActionProvider

    // The facing is persisted, sent to the engine and then published. Flashlight visibility
    // depends on BACK, but it is recalculated only at the next resetScreenState.
    fun setCameraFacing(newFacing: CameraFacing) {
        cameraFacingManager.setFacing(newFacing)
        sdkManagerProvider.provide().setFacing(newFacing)
        cameraFacing.value = newFacing
    }

    fun getVideoDurationsLive(): LiveData<Event<List<Long>>> = recordedDurationsEvent

    fun getTimerEntryLive(): LiveData<TimerEntry> = timerEntry

    fun setFlashlightEnabled(enabled: Boolean) {
        _flashlightEnabled.value = enabled
        sdkManagerProvider.provide().setFlashlight(enabled)
    }

    fun getScreenStateLive(): LiveData<ScreenState> = screenState

    fun getTimerStateProvider(): TimerStateProvider = timerStateProvider

    fun applyColorEffect(checkableEffect: e_2) {
        arEffectHandler.toggleEffect(checkableEffect)
    }

    fun getTrackDataValidator(): TrackValidator = trackDataValidator

    fun addArEffect(checkableArEffect: e_2) {
        arEffectHandler.setCurrentEffect(checkableArEffect)
    }

    fun getPreviewSizeLive(): LiveData<Pair<Int, Int>> = previewSize

    fun getVideoRecordSpeed(): LiveData<ZoomLevel> = videoRecordSpeed

    fun getArEffects(): MutableLiveData<List<e_2>> = arEffects

    fun getRecordingStatusLive(): LiveData<Boolean> = recordingStatus

    fun getColorEffects(): LiveData<List<e_2>> = colorEffects

    fun getRecordingProgressLive(): LiveData<Int> = recordingProgress

    // The mode event comes first because resetScreenState reads it when computing the gallery and
    // mute visibility.
    fun setRecordMode(recordMode: RecordMode) {
        this.recordMode.value = Event(recordMode)
        resetScreenState()
    }

    fun getResetEvent(): MutableLiveData<Event<Unit>> = resetEvent

    // Throws IllegalStateException with the given message when the speed is null.
    fun getSpeed(): ZoomLevel = checkNotNull(videoRecordSpeed.value) { "'speed' must be set!" }

    fun getConfirmationDialogProvider(): DialogHost = confirmationDialogProvider

    fun getTrimEvent(): MutableLiveData<Event<TrimParams>> = trimEvent

    fun getRecordedVideos(): RecordedVideos = recordedVideos

    fun getStatusLive(): LiveData<String> = debugMessage

    fun getVideoDurationLive(): LiveData<Long> = videoDuration

    fun setSpeed(speed: ZoomLevel) {
        videoRecordSpeed.value = speed
    }

    // false applies the mask on the io dispatcher; true clears it at once.
    fun setMaskCleared(cleared: Boolean) {
        if (cleared) {
            clearMask()
        } else {
            applyMask()
        }
    }

    fun onPictureTaken(picture: Bitmap) {
        // The Preview state is set before the save starts. MakeVideoFromBitmapCoroutine later
        // returns it to Idle, after the file is written or the write fails.
        photoState = PhotoState.Preview
        savePhoto(picture)
        photoLive.value = Event(picture)
    }

    fun getEffectErrorEvent(): MutableLiveData<Event<Exception>> = effectErrorEvent

    fun pickVideos(hostFragment: WeakReference<Fragment>, intent: Intent, block: (List<Uri>) -> Unit) {
        mediaContentProvider.launch(hostFragment, intent, block)
    }

    fun setTimerEntry(state: TimerEntry) {
        timerEntry.value = state
    }

    fun getRecordingFinishedEvent(): MutableLiveData<Event<Unit>> = recordingFinishedEvent

    fun applyPipLayoutAction(action: PipLayoutAction) {
        // Only the checked entry is replaced with the action applied; the list keeps its order and
        // check.
        pipLayouts.value = getPipLayouts().value?.map {
            if (it.checked) CheckableData(it.data.withAction(action), true) else it
        }
    }

    fun getFlashlightLive(): LiveData<Boolean> = _flashlightEnabled

    // Each transient state is rebuilt with its own fixed settings. Preview and Processing get the
    // same settings, and the four capture states hide most controls. Idle passes through unchanged
    // but resets photoState; videoState is left alone.
    fun updateScreenState(newState: ScreenState) {
        var state = newState
        if (newState is ScreenState.Preview) {
            state = ScreenState.Preview(
                RecordingSettings(
                    closeVisible = cameraConfig.isCloseEnabled(),
                    switchCameraVisible = cameraConfig.isSwitchCameraEnabled(),
                    flashlightVisible = cameraConfig.isFlashlightEnabled() && cameraFacing.value == CameraFacing.BACK,
                    progressVisibility = View.INVISIBLE,
                    timelineVisibility = View.INVISIBLE
                )
            )
        } else if (newState is ScreenState.Processing) {
            state = ScreenState.Processing(
                RecordingSettings(
                    closeVisible = cameraConfig.isCloseEnabled(),
                    switchCameraVisible = cameraConfig.isSwitchCameraEnabled(),
                    flashlightVisible = cameraConfig.isFlashlightEnabled() && cameraFacing.value == CameraFacing.BACK,
                    progressVisibility = View.INVISIBLE,
                    timelineVisibility = View.INVISIBLE
                )
            )
        } else if (newState is ScreenState.VideoRecording) {
            state = ScreenState.VideoRecording(
                RecordingSettings(
                    recordButtonVisible = true,
                    recordModesVisibility = if (isRecordModeSwitchAvailable()) View.INVISIBLE else View.GONE,
                    closeVisible = cameraConfig.isCloseEnabled(),
                    progressVisibility = View.VISIBLE
                )
            )
        } else if (newState is ScreenState.VideoTimer) {
            state = ScreenState.VideoTimer(
                newState.timerEntry,
                RecordingSettings(
                    recordButtonVisible = true,
                    recordModesVisibility = if (!isRecordModeSwitchAvailable()) View.GONE else View.INVISIBLE,
                    closeVisible = cameraConfig.isCloseEnabled()
                )
            )
        } else if (newState is ScreenState.PhotoCapture) {
            state = ScreenState.PhotoCapture(
                RecordingSettings(
                    recordButtonVisible = true,
                    recordModesVisibility = if (isRecordModeSwitchAvailable()) View.INVISIBLE else View.GONE,
                    closeVisible = cameraConfig.isCloseEnabled(),
                    progressVisibility = View.VISIBLE
                )
            )
        } else if (newState is ScreenState.PhotoTimer) {
            state = ScreenState.PhotoTimer(
                newState.timerEntry,
                RecordingSettings(
                    recordButtonVisible = true,
                    recordModesVisibility = if (!isRecordModeSwitchAvailable()) View.GONE else View.INVISIBLE,
                    closeVisible = cameraConfig.isCloseEnabled()
                )
            )
        } else if (newState is ScreenState.Idle) {
            photoState = PhotoState.Idle
        }
        screenState.value = state
    }

    fun getGalleryThumbsLive(): LiveData<List<CheckableThumb>> = galleryThumbsLive

    fun pickAudio(hostFragment: WeakReference<Fragment>, intent: Intent, block: (TrackData) -> Unit) {
        musicTrackProvider.launch(hostFragment, intent, block)
    }

    fun resumeRecording() {
        val state = videoState
        // Only Preparing or Timer start a recording. The state becomes Recording before
        // startRecording is issued, so an error the SDK reports at once brings it back to Idle.
        if (state is VideoRecordingState.Preparing || state is VideoRecordingState.Timer) {
            recordingActiveEvent.value = Event(true)
            viewModelScope.launch(CoroutineDispatchers.io) {
                arEffectHandler.logRecordingStarted(buildAnalyticsParams())
            }
            // Example: muted mic gives NO_CAPTURE; audio with no music playing outside PiP gives
            // CAPTURE; music playing or PiP gives CAPTURE_WITH_ECHO_CANCELER.
            val mode = if (!shouldCaptureAudio()) {
                AudioCaptureMode.NO_CAPTURE
            } else if (!isPlayerPlaying() && !isPipMode()) {
                AudioCaptureMode.CAPTURE
            } else {
                AudioCaptureMode.CAPTURE_WITH_ECHO_CANCELER
            }
            // Must happen before startRecording so the engine records with the PiP volume that
            // matches the capture mode.
            applyPipVolume(mode)
            videoState = VideoRecordingState.Recording
            sdkManagerProvider.provide().startRecording(
                cameraSessionHelper.recordingsDir, getFileName(), mode, getSpeed().scale, false
            )
        }
    }

    fun setZoom(x: Float, y: Float, w: Int, h: Int) {
        sdkManagerProvider.provide().setZoom(x, y, w, h, false)
    }

    fun getVideoDetailsLive(): MutableLiveData<Event<VideoDetails>> = videoDetailsLive

    // Strictly greater: exactly the minimum duration of storage is not enough.
    fun hasStorageForMinDuration(): Boolean = availableRecordingTime > getMinRecordingDuration()

    fun stopVideoRecording() {
        // Only Recording sends a stop to the engine. Every other state, including Preparing, Timer
        // and Stopping, is simply forced to Idle.
        if (videoState == VideoRecordingState.Recording) {
            videoState = VideoRecordingState.Stopping
            recordingActiveEvent.value = Event(false)
            sdkManagerProvider.provide().stopRecording()
            viewModelScope.launch(CoroutineDispatchers.io) {
                cameraSessionHelper.onRecordingStopped()
            }
            // Clearing it keeps a timer stop from carrying over into the next take.
            timerStopDuration = 0L
        } else {
            videoState = VideoRecordingState.Idle
        }
    }

    fun exportMediaAsync(name: String) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            cameraSessionHelper.export(name)
        }
    }

    fun takePhoto() {
        // Capturing is set before the engine call so an error reported during the call can roll it
        // back in onErrorMessage.
        photoState = PhotoState.Capturing
        sdkManagerProvider.provide().takePhoto()
    }

    fun setSpeedAsync(speed: Float) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            audioPlayer.setSpeed(speed)
        }
    }

    fun removeGalleryResource(galleryResource: MediaItem) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            checkableThumbsHolder.remove(galleryResource)
        }
    }

    fun applyArEffectAsync(arEffect: ArEffect) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            arEffectHandler.selectEffect(arEffect)
        }
    }

    fun getRecordingActiveEvent(): LiveData<Event<Boolean>> = recordingActiveEvent

    // The surface callback and the engine setup come first. The listener is set before facing and
    // PiP source, so callbacks those calls trigger are received. observeForever delivers the
    // current layouts at once, so the PiP layout is applied immediately.
    fun initCamera(surfaceView: SurfaceView) {
        observeSurface(surfaceView)
        val sdk = sdkManagerProvider.provide()
        sdk.setSurface(surfaceView)
        sdk.setHardwareClass(hardwareClassProvider.getHardwareClass())
        sdk.setCameraSettings(cameraConfig.getCameraSettings())
        sdk.setVideoSize(getVideoSize())
        sdk.setListener(cameraListener)
        sdk.setFacing(getCameraFacingLive().value ?: CameraFacing.BACK)
        sdk.setPipVideo(pipVideo?.params ?: PictureInPictureSourceParams.DEFAULT)
        loadGalleryThumbs()
        getPipLayouts().observeForever(pipLayoutsObserver)
    }

    fun toggleCameraFacing() {
        // A null facing is treated as FRONT before taking its opposite.
        val newFacing = (getCameraFacingLive().value ?: CameraFacing.FRONT).opposite()
        setCameraFacing(newFacing)
    }

    override fun onCleared() {
        // The effect handler and engine provider are released here; release() below, which stops
        // the player and engine and removes the layout observer, is a separate call.
        arEffectHandler.release()
        sdkManagerProvider.clear()
        super.onCleared()
    }

    fun selectGalleryResource(galleryResource: MediaItem) {
        // Stored before the coroutine so applySelectedBackgroundCoroutine can compare against the
        // newest choice. The background is built from the holder's selection after select
        // completes.
        selectedGalleryResource = galleryResource
        viewModelScope.launch(CoroutineDispatchers.io) {
            SelectBgSeparationCoroutine(this@CameraViewModel, galleryResource).run()
            val actionData = effectsLive.value
            if (actionData != null) {
                arEffectHandler.applyBackground(getBackgroundSelection(actionData))
            }
        }
    }

    fun getGalleryEvent(): MutableLiveData<Event<BaseState>> = galleryEvent

    fun getStopEventLive(): LiveData<Event<Unit>> = stopEventLive

    // The beauty mask is applied when checked and taken off the player when not.
    fun toggleBeauty(): Boolean = arEffectHandler.toggleChecked().also { if (it) applyMask() else cancelBeautyEffectCoroutine() }

    fun setZoomLevel(level: Int) {
        sdkManagerProvider.provide().setZoomLevel(level)
    }

    // Each clip contributes its video uri followed by its audio uri when non-null. Uri.EMPTY is
    // non-null and is included. Example: two clips give up to four uris.
    fun getRecordedUris(): List<Uri> {
        val uris = mutableListOf<Uri>()
        for (video in recordedVideos.getRecords()) {
            uris.add(video.sourceUri)
            val audioUri = video.additionalAudioSourceUri
            if (audioUri != null) {
                uris.add(audioUri)
            }
        }
        return uris
    }

    fun toggleFlashlight() {
        setFlashlightEnabled(!(_flashlightEnabled.value ?: false))
    }

    fun getEffectsAvailable(): MutableLiveData<Boolean> = effectsAvailable

    fun isIdleState(): Boolean = screenState.value is ScreenState.Idle

    fun toggleMute() {
        // A null mute value is treated as muted, so the first toggle unmutes.
        setMicMuted(!(micMuted.value ?: true))
    }

    fun getMaskApplied(): MutableLiveData<Boolean> = maskApplied

    // True only the first time in PiP when the config asks to open the PiP settings; later calls
    // return false.
    fun shouldOpenPip(pipConfig: PipConfig?): Boolean {
        if (isPipMode() && pipConfig?.openPipSettings == true && isPipFirstOpen) {
            isPipFirstOpen = false
            return true
        }
        return false
    }

    fun removeColorEffect(checkableEffect: e_2) {
        arEffectHandler.resetToDefault()
    }

    fun getTouchListener(): View.OnTouchListener =
        sdkManagerProvider.provide().getTouchHandler().getOnTouchListener()

    fun removeArEffect(checkableArEffect: e_2) {
        arEffectHandler.resetEffect()
    }

    // Example: config max 60000 and a 42000 ms PiP video give 42000. Without PiP, a 30000 ms
    // non-repeating track gives 30000. A repeating or unreadable track leaves 60000.
    fun getMaxRecordingDuration(): Long {
        var duration = cameraConfig.getMaxDuration()
        val pip = pipVideo
        if (pip != null) {
            duration = min(duration, pip.duration)
        } else if (!musicPlaybackParams.isRepeat()) {
            val length = trackDuration
            if (length != 0L) {
                duration = min(duration, length)
            }
        }
        return duration
    }

    // Example: max 60000 ms and min 3000 ms allow recording only while the total is below 57000
    // and storage holds more than 3000 ms. Emits MaxDurationReachedException or
    // NotEnoughStorageException for the failed check.
    fun canRecordMore(): Boolean {
        val hasRoom = recordedVideos.getTotalDuration() < getMaxRecordingDuration() - getMinRecordingDuration()
        val canRecord = hasRoom && hasStorageForMinDuration()
        if (!canRecord) {
            limitErrorEvent.value = Event(if (hasRoom) NotEnoughStorageException() else MaxDurationReachedException())
        }
        return canRecord
    }

    fun onRecordButtonClicked() {
        runIfMaskAllowed {
            // Clicks are ignored while a take is being prepared or finalized. A Timer state is
            // cancelled; otherwise a new take starts or the running one stops.
            if (videoState !is VideoRecordingState.Preparing && videoState !is VideoRecordingState.Stopping) {
                if (videoState is VideoRecordingState.Timer) {
                    videoState = VideoRecordingState.Idle
                    resetScreenState()
                } else if (canStartVideoRecording()) {
                    videoState = VideoRecordingState.Preparing
                    isTimerUsed = false
                    timerStopDuration = 0L
                    updateScreenState(ScreenState.VideoRecording())
                } else if (videoState is VideoRecordingState.Recording && !isStopScheduled) {
                    if (recordedProgress < getCameraConfig().getMinRecordingDuration()) {
                        // Keep recording until the minimal duration is reached
                        isStopScheduled = true
                        handler.removeCallbacks(stopRecordingRunnable)
                        val delay = calculateStopDelay(recordedProgress)
                        handler.postDelayed(stopRecordingRunnable, delay)
                    } else {
                        handler.removeCallbacks(stopRecordingRunnable)
                        resetScreenState()
                        stopVideoRecording()
                    }
                }
            }
        }
    }

    fun getMinRecordingDuration(): Long = cameraConfig.getMinRecordingDuration()

    // Photo takes need the mask rule first. canTakePhoto is false in Timer, because photoState is
    // not Idle, so a second tap during the countdown cancels it.
    fun onPhotoButtonClicked() {
        runIfMaskAllowed {
            if (canTakePhoto()) {
                photoState = PhotoState.Capturing
                isTimerUsed = false
                updateScreenState(ScreenState.PhotoCapture())
            } else if (photoState == PhotoState.Timer) {
                photoState = PhotoState.Idle
                resetScreenState()
            }
        }
    }

    fun removeLastVideo() {
        viewModelScope.launch(CoroutineDispatchers.io) {
            // Removal and file deletion run on the io dispatcher; a null from removeLastRecord
            // deletes nothing.
            recordedVideos.removeLastRecord()?.let(cameraSessionHelper::deleteVideo)
        }
    }

    fun removeAllVideos() {
        viewModelScope.launch(CoroutineDispatchers.io) {
            // Files are cleared first and the in-memory list afterwards, both off the main thread.
            cameraSessionHelper.clearRecordings().also { recordedVideos.clear() }
        }
    }

    fun getTrackData(): TrackData? = selectedTrackData

    // Example: durations [15000, 60000] and current 60000 move to index 0, giving 15000. A current
    // value missing from the list gives index -1 + 1 = 0. The choice is stored in the config and
    // persisted.
    fun cycleVideoDuration() {
        val durations = cameraConfig.getDurations()
        if (durations.isNotEmpty()) {
            val currentIdx = durations.indexOf(videoDuration.value)
            val nextIdx = (currentIdx + 1) % durations.size
            val next = durations[nextIdx]
            cameraConfig.setMaxDuration(next)
            cameraSessionHelper.setSavedDurationMs(next)
            videoDuration.value = next
        } else {
            Log.d("CameraViewModel", "videoDurations is empty")
        }
    }

    fun loadGalleryThumbs() {
        viewModelScope.launch(CoroutineDispatchers.io) {
            checkableThumbsHolder.prepareResources()
        }
    }

    // A recording is at its storage limit once progress reaches the precomputed available time.
    fun isStorageLimitReached(recordingLength: Int): Boolean = recordingLength >= availableRecordingTime

    fun getMicMutedLive(): LiveData<Boolean> = micMuted

    fun syncRecordedDuration() {
        sdkManagerProvider.provide().setRecordedDuration(recordedVideos.getTotalDuration())
    }

    // True when the next progress step would reach the remaining duration, or when a timer stop is
    // set and reached. Example: remaining 10000 with step 67 stops at 9933; timer stop 5000 stops
    // at 5000.
    fun isDurationLimitReached(recordingTime: Int): Boolean {
        if (!(recordingTime + getProgressStep() >= getRemainingDuration())) {
            val stopDuration = timerStopDuration
            if (stopDuration == 0L || recordingTime < stopDuration) {
                return false
            }
        }
        return true
    }

    // The pickers are attached to the fragment and the effect data is loaded in viewModelScope.
    fun attach(hostFragment: WeakReference<Fragment>) {
        mediaContentProvider.attach(hostFragment)
        musicTrackProvider.attach(hostFragment)
        arEffectHandler.prepareData(viewModelScope)
    }

    fun setTrackAndValidate(trackData: TrackData?): Boolean {
        // The player is updated even when the track is unchanged; only a real change updates the
        // stored track and mute state and returns true.
        updatePlayer(trackData)
        if (selectedTrackData == trackData) {
            return false
        }
        selectedTrackData = trackData
        // The mic is muted only when the config mutes with a track and a track is present;
        // clearing the track unmutes.
        setMicMuted(muteMicConfig.isMutedWithTrack() && trackData != null)
        return true
    }

    fun restoreTrack() {
        viewModelScope.launch(CoroutineDispatchers.io) {
            audioTrackHolder.restore()
        }
    }

    // Requires both the license feature and a valid PiP video.
    fun isPipMode(): Boolean = LicenseController.license.supportsPip && pipVideo != null

    fun saveRecordedVideos() {
        viewModelScope.launch(CoroutineDispatchers.io) {
            cameraSessionHelper.save(recordedVideos)
        }
    }

    fun clearTrack() {
        setTrack(null)
    }

    fun getPipLayouts(): LiveData<List<CheckableData<PipLayoutSettings>>> = pipLayouts

    // The flashlight state is resent because the engine may not keep it across a stop. Beauty is
    // reapplied only when asked and available.
    fun startPreview(restoreBeauty: Boolean = false) {
        val sdk = sdkManagerProvider.provide()
        sdk.onStart()
        sdk.setPreviewActive(true)
        sdk.resumeEffects()
        val flashlightEnabled = _flashlightEnabled.value ?: false
        if (flashlightEnabled) {
            sdk.setFlashlight(true)
        }
        if (restoreBeauty && isBeautyAvailable()) {
            applyBeauty()
        }
        cameraOpened.value = true
    }

    fun stopPreview() {
        val sdk = sdkManagerProvider.provide()
        sdk.onStop()
        sdk.setPreviewActive(false)
        cameraOpened.value = false
    }

    // A null progress also counts as progress; outside PiP this is always false.
    fun hasRecordingProgressInPip(): Boolean {
        if (isPipMode()) {
            val progress = recordingProgress.value
            if (progress == null || progress != 0) {
                return true
            }
        }
        return false
    }

    fun hasChanges(): Boolean = !recordedVideos.isEmpty()

    fun getStorageLimitEvent(): MutableLiveData<Event<Unit>> = storageLimitEvent

    // An unknown or null uri gives an EmptyMediaItem rather than null.
    fun getGalleryResource(uri: Uri?): MediaItem {
        if (uri != null) {
            val resource = simpleMediaDataProvider.getItem(uri)
            if (resource != null) {
                return resource
            }
        }
        return EmptyMediaItem()
    }

    fun getNoticeEventLive(): LiveData<Event<Unit>> = maskRequiredEvent

    // Invalid files are silently dropped; valid ones are posted from the io thread.
    fun saveVideoDetails(details: VideoDetails) {
        viewModelScope.launch(CoroutineDispatchers.io) {
            if (videoValidator.validate(details.sourceUri) == FileValidationResult.VALID_FILE) {
                videoDetailsLive.postValue(Event(details))
            }
        }
    }

    fun getCountdownSecondsLive(): LiveData<Int> = countdownSeconds

    // The old source is removed before adding so the call can be repeated. Names are taken once,
    // so effects filtered out are those downloaded and checked at call time.
    fun loadColorEffects() {
        colorEffects.value = emptyList()
        colorEffects.removeSource(arEffectHandler.checkableEffects)
        val names = arEffectHandler.getCheckedEffectNames { effect -> effect.isDownloaded() }
        colorEffects.addSource(arEffectHandler.checkableEffects) { effects ->
            colorEffects.value = effects.filterNot { names.contains(it.name) }
        }
    }

    // Also removes the layout observer that initCamera registered; after this, layout changes no
    // longer reach the engine.
    fun release() {
        audioPlayer.release()
        sdkManagerProvider.provide().release()
        getPipLayouts().removeObserver(pipLayoutsObserver)
    }

    fun getResetDialogProvider(): ResetDialogLauncher = resetDialogProvider

    // Selection events for the AR effect list: Cleared after a mask or color change, Selected with
    // the chosen effect.
    sealed class EffectSelectionState {
        object Cleared : EffectSelectionState()
        class Selected(val value: CheckableArEffect) : EffectSelectionState()
    }

    // Wraps each Boolean in a one-shot Event.
    private class BooleanResultMapper<I, O> : Function<Boolean, Event<Boolean>> {
        override fun apply(input: Boolean): Event<Boolean> = Event(input)
    }

    // afterChange runs on every assignment, so trackDuration always matches the latest track. A
    // read failure yields 0 and posts an error through postValue, since the call may come from any
    // thread.
    private inner class VideoFileProperty(initialValue: TrackData?, private val application: Application) : ObservableProperty<TrackData?>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: TrackData?, newValue: TrackData?) {
            val videoDuration = when (newValue) {
                null -> 0L
                else ->
                    try {
                        audioDurationExtractor.getDurationMsFromPath(newValue.localUri.path.toString())
                    } catch (e: IOException) {
                        0L
                    } catch (e: IllegalArgumentException) {
                        0L
                    }.also {
                        // a zero duration means the file could not be read
                        if (it == 0L) {
                            limitErrorEvent.postValue(Event(Exception(application.getString(app.ui.main.R.string.camera_video_load_error_unknown_format))))
                        }
                    }
            }

            trackDuration = videoDuration
        }
    }

    private suspend fun startVideoRecordingCoroutine() {
        // Without an effect provider nothing happens, and timerStopDuration keeps its previous
        // value.
        val audioVideoEffectProvider = effectsLive.value ?: return
        // The stop time is only taken from an enabled effect; otherwise the previous
        // timerStopDuration stays.
        if (audioVideoEffectProvider.effectInfo.isEnabled()) {
            this@CameraViewModel.timerStopDuration = audioVideoEffectProvider.effectInfo.stopTime()
        }

        // The effect is resumed with the current background selection, so background effects keep
        // the selected thumb.
        arEffectHandler.invokeEffectPlayerMethod(audioVideoEffectProvider.onResume(getBackgroundSelection(audioVideoEffectProvider)))
    }

    private fun applyLutEffectCoroutine(filePath: String) {
        arEffectHandler.setMaskPath(filePath)
    }

    private suspend fun stopVideoRecordingCoroutine() {
        // Pauses the active effect with the same background selection used to resume it.
        val effectProvider = effectsLive.value ?: return
        arEffectHandler.invokeEffectPlayerMethod(effectProvider.onPause(getBackgroundSelection(effectProvider)))
    }

    private fun applyLutEffectIntensityCoroutine(value: Float) {
        arEffectHandler.setIntensity(value)
    }

    private suspend fun toggleBgSeparationCoroutine(item: MediaItem) {
        // Only video items are validated; images are toggled without a file check.
        if (item is VideoMediaItem && videoValidator.validate(item.sourceUri) != FileValidationResult.VALID_FILE) {
            limitErrorEvent.value = Event(InvalidFileException())
        } else {
            checkableThumbsHolder.toggleSelection(item)
        }
    }

    private fun applyMaskEffectCoroutine(maskEffect: ArEffect?) {
        maskEffect?.let { arEffectHandler.selectEffect(it) }
    }

    private suspend fun applySelectedBackgroundCoroutine(item: MediaItem) {
        val bg = effectsLive.value
        if (bg != null && bg is BackgroundEffectProvider) {
            // onActivate runs before the selection check, so it is still called for an item that
            // has since been replaced; only its result is discarded.
            val backgroundInfo = bg.onActivate(BackgroundSource.BackgroundFile(item))

            if (selectedGalleryResource == item) { // only if the item is still the selected one
                arEffectHandler.invokeEffectPlayerMethod(backgroundInfo)
            }
        }
    }

    // Stores a finished clip in the session like onVideoRecorded does, but passes a file uri and
    // uses the thumbnail, or Uri.EMPTY, as the last argument.
    private fun videoRecordingFinishedCoroutine(
        videoInfo: RecordedVideoInfo,
        thumbnailUri: Uri?
    ) {
        val isPip = pipVideo?.params?.uri != null
        cameraSessionHelper.saveSession(
            Uri.fromFile(videoInfo.videoSource),
            buildAnalyticsParams(),
            isPip,
            if (isPip) {
                RecordingType.PIP
            } else {
                RecordingType.CAMERA
            },
            videoInfo.containsAudio,
            thumbnailUri ?: Uri.EMPTY
        )
    }

    private val galleryRequestLive = MutableLiveData<Event<SessionData>>()

    fun getVideoSegmentsLive(): LiveData<Event<SessionData>> = galleryRequestLive

    private fun updateCurrentSession() {
        // The whole stored session is republished as one event for the screen.
        galleryRequestLive.value = Event(cameraSessionHelper.session)
    }

    private fun cancelBeautyEffectCoroutine() {
        arEffectHandler.resetIfDefault()
    }

    private fun cancelLutCoroutine() {
        arEffectHandler.clearMask()
    }

    private fun cancelMaskCoroutine() {
        arEffectHandler.resetEffect()
    }

    // The cache and recordings are cleared before the stop event; postValue is used because run
    // executes on the io dispatcher.
    private class ClearLastSessionCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run() {
            SessionCache.clearAll()
            viewModel.cameraSessionHelper.clearRecordings()
            viewModel.stopEventLive.postValue(Event(Unit))
        }
    }

    private class DeleteRecordingCoroutine(
        private val viewModel: CameraViewModel,
        private val track: VideoDetails
    ) {
        suspend fun run() {
            viewModel.cameraSessionHelper.deleteVideo(track)
        }
    }

    // Republishes effects sorted by the given name order, reading each name from arEffect.name.
    private class EffectNamesObserver(
        private val names: MediatorLiveData<List<CheckableArEffect>>,
        private val effectNames: List<String>
    ) : (List<CheckableArEffect>) -> Unit {
        private object EffectNameExtractor : (CheckableArEffect) -> String {
            override fun invoke(effect: CheckableArEffect): String {
                return effect.arEffect.name
            }
        }

        fun publish(list: List<CheckableArEffect>) {
            names.value = EffectSorter.sortByNames(list, effectNames, EffectNameExtractor)
        }

        override fun invoke(p1: List<CheckableArEffect>) {
            publish(p1)
        }
    }

    // Accepts only effects whose isEnabled flag is set.
    private object EffectEnabledPredicate : (CheckableArEffect) -> Boolean {
        override fun invoke(it: CheckableArEffect): Boolean {
            return it.isEnabled
        }
    }

    private class LastGalleryResourceCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run(): Uri? {
            return viewModel.lastMediaResourceProvider.getLatestMediaUri()
        }
    }

    private class LoadLastGalleryCoroutine(private val viewModel: CameraViewModel) {
        /**
         * The lookup runs on the main dispatcher. galleryEvent is then set with value in the
         * caller's context, so run must be called from the main thread.
         */
        suspend fun run() {
            val resolved = withContext(app.effects2.CoroutineDispatchers.main) {
                LastGalleryResourceCoroutine(viewModel).run()
            }
            viewModel.galleryEvent.value = Event(
                if (resolved == null || resolved.isEmptyUri) BaseState.Empty else BaseState.Content(resolved)
            )
        }
    }

    private class MakeVideoFromBitmapCoroutine(
        private val viewModel: CameraViewModel,
        private val bitmap: Bitmap
    ) {
        suspend fun run() {
            val info = try {
                // An IOException from savePicture is reported through limitErrorEvent and leaves
                // info null, skipping the session save and PNG.
                viewModel.imageToVideoMaker.savePicture(bitmap)
            } catch (e: java.io.IOException) {
                viewModel.limitErrorEvent.postValue(Event(e))
                null
            }
            if (info != null) {
                val hasPip = viewModel.pipVideo?.params?.uri != null
                // A photo is saved as a slideshow clip unless a PiP video exists, in which case it
                // is saved as PIP.
                viewModel.cameraSessionHelper.saveSession(
                    info.sourceUri,
                    viewModel.buildAnalyticsParams(),
                    hasPip,
                    if (hasPip) RecordingType.PIP
                    else RecordingType.CAMERA_SLIDESHOW,
                    true,
                    android.net.Uri.EMPTY
                )
                try {
                    // Store the frame as a PNG file and use it as the output
                    val outFile = MediaFileNamer.toFile(info.sourceUri, "png")
                    java.io.FileOutputStream(outFile).use { out ->
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
                    }
                    info.imageSourceUri = android.net.Uri.fromFile(outFile)
                    viewModel.videoDetailsLive.postValue(Event(info))
                } catch (e: java.io.IOException) {
                    viewModel.limitErrorEvent.postValue(Event(e))
                }
            }
            // Reached after a failed savePicture and after a caught IOException, so the state
            // returns to Idle in both cases and the picture gives way to the preview.
            withContext(CoroutineDispatchers.main) {
                viewModel.photoState = PhotoState.Idle
            }
            // A null post tells photoLive observers to drop the shown picture.
            viewModel.photoLive.postValue(null)
        }
    }

    private class OnEffectActivatedCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run() {
            val fx = viewModel.effectsLive.value
            // Activation steps are sent to the effect player only when non-empty. A checked thumb
            // is then reselected so the background follows it.
            val enabled = fx?.doOnActivate()
            if (enabled != null && enabled.isNotEmpty()) {
                viewModel.arEffectHandler.invokeEffectPlayerMethod(enabled)
            }
            val thumbs = viewModel.galleryThumbsLive.value
            if (thumbs != null) {
                val checked = thumbs.firstOrNull { it.isChecked }
                if (checked != null) {
                    viewModel.selectGalleryResource(checked.mediaItem)
                }
            }
        }
    }

    private class PrepareBackgroundCoroutine(private val viewModel: CameraViewModel) {
        /**
         * Lists the background thumbnails off the main thread.
         */
        suspend fun run() {
            viewModel.checkableThumbsHolder.prepareResources()
        }
    }

    private class ProcessPhotoBufferCoroutine(
        private val width: Int,
        private val height: Int,
        private val buffer: ByteBuffer,
        private val viewModel: CameraViewModel
    ) {
        suspend fun run() {
            // The buffer must hold width × height × 4 bytes for ARGB_8888. Example: 1080 × 1920
            // needs 8294400 bytes; a smaller buffer makes the copy throw.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(buffer)
            // Runs before the post below, so observers get the bitmap only after savePhoto
            // returns.
            viewModel.savePhoto(bitmap)
            viewModel.photoLive.postValue(Event(bitmap))
        }
    }

    private class SelectBgSeparationCoroutine(
        private val viewModel: CameraViewModel,
        private val item: MediaItem
    ) {
        suspend fun run() {
            // Marks the item as selected in the thumbs holder.
            viewModel.checkableThumbsHolder.select(item)
        }
    }

    private class SetActiveAudioTrackCoroutine(
        private val viewModel: CameraViewModel,
        private val track: TrackData
    ) {
        suspend fun run() {
            // Sets the track on the session holder, whose LiveData then carries it to observers.
            viewModel.audioTrackHolder.session = track
        }
    }
}
