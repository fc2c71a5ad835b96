/*
 * Runs the camera screen. It binds a camera surface and an overlay of recording controls to a view
 * model shared with the activity: taps, gestures and effect choices go to the view model, and its
 * LiveData streams are drawn back onto the overlay. Setup happens in onViewCreated in this order:
 * the timeline mode is built, the camera starts on the surface, the overlay is wired, and the
 * observers are registered; a restored session then re-applies its saved track and clips. Recorded
 * clips live in the view model's recorded-videos list, which addRecord, deleteLastRecord and
 * onVideoSegmentsReady change and updateVideoDurations mirrors onto the overlay timeline. Finished
 * clips leave through Next to the host's OnActionCallback, while back and close go through
 * handleBackPress and the exit dialog, which restart the camera and wait on the stop event.
 */
package app.camera2

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.TooltipCompat
import androidx.core.net.toFile
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import app.alvevo.EffectNotAvailableException
import app.alvevo.EffectNotFoundException
import app.alvevo.NoSpaceLeftException
import app.alvevo.ServerNotAvailableException
import app.camera.PipConfig
import app.camera.AnimationController as PipViewHolder
import app.camera.AnimationController as RecordingAnimationProvider
import app.camera.TimerView as TimerAnimationProvider
import app.camera.TimerEntry
import app.camera.TimerStateListener
import app.camera.PlaybackListener as TimerUpdateProvider
import app.cameraui.R
import app.draft2.DurationFormatter2
import app.draft2.ImportListener as OnGalleryResultHandler
import app.draft2.SessionData
import app.draft2.TrackCheckResult
import app.draft2.TrackData
import app.download.ResourceNotFoundException
import app.effects.media.BackgroundEffectProvider
import app.effects.media.BaseEffectProvider
import app.effects.media.ClickGuard
import app.effects.media.EffectDescriptor
import app.effects.media.GalleryMode
import app.effects.media.ImageLoader
import app.effects.media.MediaAccessChecker
import app.effects.media.setDebouncedClickListener as setGuardedClickListener
import app.ui2.setOnTabSelectedListener as doOnTabSelected
import app.ext.isLocalFile
import app.ui2.isRetryableNetworkError as isNetworkError
import app.ui2.getErrorMessage as toMessage
import app.media3.MediaItem as GalleryResource
import camera.capture.CameraFacing
import app.media.VideoDetails
import app.model.DialogsHolder
import app.camera.domain.MaxDurationReachedException as DurationExceededException
import app.model.ExitCameraDialog
import app.camera.domain.NotEnoughStorageException as NotEnoughSpaceException
import gallery.InvalidFileException as UnsupportedVideoException
import app.pip.PipSettingsDialog
import app.resetdialog.ResetDialogLauncher
import app.resetdialog.Scaler
import app.session.CameraSessionType
import app.ui.BaseInsetsFragment
import app.ui.CameraPermissionRequestHandler
import app.ui.ContentPicker
import app.camera.CameraNavigator
import app.ui.EffectsAdapter
import app.ui.GalleryPermissionRequestHandler
import app.ui.LoadingListener
import app.ui.RequestResultListener as OnMusicTrackHandler
import app.ui.OnToggleListener
import app.util.getCameraPermissions
import files.requiredPermissions as getGalleryPermissions
import files.hasPermissions
import files.nonNull
import files.setDebouncedClickListener as setThrottledClickListener
import files.showSnackbar
import pip.PictureInPictureSourceParams
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.cameraui.ui.widget.CameraGesturesView
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import com.fenriro.sdk.cameraui.ui.widget.TimeLineRecorderView
import com.fenriro.sdk.core.effects.CheckableArEffect
import kotlinx.android.synthetic.main.fragment_camera.*
import kotlinx.android.synthetic.main.view_camera_overlay.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.MessageFormat
import java.util.concurrent.TimeUnit

/**
 * Main class that describes "Camera" screen logic.
 */
class CameraFragment : BaseInsetsFragment(), CameraNavigator, TimerStateListener, OnMusicTrackHandler, LoadingListener, OnToggleListener, app.ui.PickerHost {

    /**
     * Implemented by the parent fragment or the host context, whichever onAttach finds first.
     * onVideosRecorded is used for a new session and onVideosRestored otherwise, onReady is called
     * once at the end of onViewCreated, and the two state methods relay view model events.
     */
    interface OnActionCallback : GalleryPermissionRequestHandler, CameraPermissionRequestHandler {
        fun onVideosRecorded(videos: List<VideoDetails>, audioTracks: TrackData?)
        fun onReady()
        fun onVideosRestored(videos: List<VideoDetails>, audioTrack: TrackData?)
        fun onCameraSettingChanged(isGalleryOpened: Boolean)
        fun onRecordingStateChanged(isRecording: Boolean)
    }

    /**
     * Null until onAttach finds a host that implements it, and null again after onDetach. Every
     * call goes through ?., so with no host these calls are silently dropped.
     */
    private var actionCallback: OnActionCallback? = null
    /**
     * Receives the URIs chosen in the video picker, together with the gallery mode that was
     * current when the result arrived.
     */
    private var galleryResultHandler: OnGalleryResultHandler? = null

    /**
     * Built by resetTimeLineMode from the current max recording duration. onViewCreated builds it
     * before setupOverlay reads it, and it is rebuilt whenever the video duration or the validated
     * track changes.
     */
    private lateinit var timeLineMode: TimeLineRecorderView.ActionMode

    /**
     * True only while the Masks view state is shown (setEffectsForHolder(true)). In that state
     * single taps go to the view model's touch listener instead of focusing, and the flag also
     * drives speed recording for background effects.
     */
    private var galleryModeActive = false
    /**
     * Copied from the current effect's isTrimmable in applyActionProvider. When true, single taps
     * are forwarded as raw touch events instead of focusing.
     */
    private var overlayHasMaskRecording = false

    /**
     * The loader is built with the activity's base context as its Koin parameter, so it can only
     * be resolved while the fragment is attached.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }
    /**
     * The three formatters have the same type and are told apart only by their Koin qualifiers:
     * timeline labels, gallery durations, and the duration-interval label text.
     */
    private val timeLineDurationFormatter: DurationFormatter2 by inject(named("cameraTimelineDurationFormatter"))
    private val durationFormatter: DurationFormatter2 by inject(named("galleryDurationFormatter"))
    private val timeIntervalFormatter: DurationFormatter2 by inject(named("videoTimeIntervalFormatter"))
    /**
     * Used only by checkPermissions, which gates the Next path.
     */
    private val permissionChecker: MediaAccessChecker by inject()
    override val layoutId: Int = R.layout.fragment_camera

    /**
     * Copies the current screen state with the window's top inset as topOffset and hands it to the
     * view model, so the offset follows the status bar whenever insets are dispatched.
     */
    override val insetsHandler: (WindowInsets) -> Unit =
            {
                viewModel.setTopOffset(
                        viewModel.getScreenState().copy(topOffset = it.systemWindowInsetTop)
                )
            }

    /**
     * Returns every direct child of cameraParentView except the surface, the overlay and the wait
     * dialog, plus the overlay's timeline recorder view. It is re-evaluated on each read.
     */
    override val viewsFlow: Sequence<View>
        get() {
            return cameraParentView.children.filter { view ->
                view != surfaceView &&
                        view != cameraOverlayView &&
                        view != cameraWaitDialog
            }.plus(
                    cameraOverlayView.cameraOverlayTimeLineRecorderView
            )
        }

    /**
     * Remembered across a gallery permission request, so that onLoadingChanged and the picker
     * callback report results under the mode the user started with.
     */
    private var galleryMode = GalleryMode.NORMAL

    /**
     * Supplies the touch-indicator view and its animation. onResume adds the view, onPause removes
     * it, and showTouchIndicator moves it.
     */
    private val previewHolder: PipViewHolder by inject()

    /**
     * Forwards the overlay's control events to the view model. The screen-state observer also
     * calls onRecordingResumed on it directly when the state becomes VideoRecording.
     */
    private val overlayListener = object : CameraOverlayView.ActionCallback {
        override fun onRecordingCancel() {
            // A cancel that arrives while the fragment is below RESUMED is ignored, so recording
            // is not stopped from a paused screen.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                viewModel.stopVideoRecording()
            }
        }

        override fun onRecordingResumed() {
                // An IOException from resuming is only logged; the overlay is not told that
                // recording failed.
                try {
                    viewModel.resumeRecording()
                } catch (e: IOException) {
                    Log.w("CameraFragment", "cannot record!", e)
                }
        }

        override fun onScrollOffset(offset: Int) {
            viewModel.setZoomLevel(offset)
        }

        override fun onSpeedSelected(cameraSpeed: PlaybackSpeed) {
            viewModel.setSpeed(cameraSpeed.speed)
            // After the speed changes, the view state is reset through the view model, which
            // closes the speed selection.
            resetViewState()
        }

        override fun onEffectSelected(galleryResource: GalleryResource) {
            viewModel.addGalleryResource(galleryResource)
        }

        override fun onCountdownFinished() {
            // When a countdown ends, the view state returns to Normal and the screen state becomes
            // PhotoCapture if a photo timer was running, otherwise VideoRecording. The
            // screen-state observer then takes the photo or starts recording.
            viewModel.postState(CameraViewState.Normal())
            viewModel.updateScreenState(if (viewModel.photoState == PhotoState.Timer) ScreenState.PhotoCapture() else ScreenState.VideoRecording())
        }

        override fun isNextEnabled(): Boolean {
            // Next is enabled only once the recorded clips together reach the minimum duration.
            return viewModel.getRecordedVideos().isMinDurationReached()
        }

        override fun getMaxDuration(): Long {
            // The max duration and the timeline duration both come from getMaxRecordingDuration,
            // so the timeline always spans the full recording limit.
            return viewModel.getMaxRecordingDuration()
        }

        override fun onRecordStart() {
            viewModel.onRecordButtonClicked()
        }

        override fun onBgEffectGalleryOpened() {
            viewModel.resumePlayer()
        }

        override fun onBgEffectSelectedFromGallery(galleryResource: GalleryResource) {
            viewModel.selectGalleryResource(galleryResource)
        }

        override fun getTimelineDuration(): Long {
            return viewModel.getMaxRecordingDuration()
        }

        override fun seek(currentDurationPercent: Float) {
            viewModel.seek(currentDurationPercent)
        }

        override fun onPhotoCapture() {
            viewModel.onPhotoButtonClicked()
        }

        override fun getRecordedDuration(): Long {
                return viewModel.getRemainingDuration()
        }
    }


    /**
     * Type id 1000 is handled as a colour effect and 1001 as an AR mask; any other id only reaches
     * handleEffectTypeChange or nothing.
     */
    private val checkableEffectActionCallback = object : EffectsAdapter.EffectClickListener {
        override fun onEffectSelected(checkableEffect: CheckableArEffect) {
            val effectName = checkableEffect.effect.name
            // Tapping an unchecked effect applies it, and a named mask is logged as applied.
            // Tapping a checked effect signals a change for the overlay's current effect type, and
            // a mask is logged as cancelled. The per-type view model call below runs in both
            // cases.
            if (!checkableEffect.isChecked) {
                applyArEffect(checkableEffect.effect)
                if (effectName.isNotEmpty() && checkableEffect.effect.typeId == 1001) {
                    viewModel.logMaskEvent("mask_applied", effectName)
                }
            } else {
                handleEffectTypeChange()
                if (checkableEffect.effect.typeId == 1001) {
                    viewModel.logMaskEvent("mask_canceled", effectName)
                }
            }
            when (checkableEffect.effect.typeId) {
                1000 -> viewModel.applyColorEffect(checkableEffect)
                1001 -> viewModel.toggleArEffect(checkableEffect)
            }
        }

        override fun onEffectDownloadRequested(checkableEffect: CheckableArEffect, position: Int) {
            // The effect is marked checked before it is added, so the view model stores it in the
            // checked state. maskEffectChanged runs for both types.
            checkableEffect.isChecked = true
            when (checkableEffect.effect.typeId) {
                1000 -> viewModel.addEffect(checkableEffect)
                1001 -> viewModel.addArEffect(checkableEffect)
            }
            viewModel.maskEffectChanged()
            viewModel.selectArEffect(checkableEffect)
        }
    }
    /**
     * Maps pinch, double tap and single tap on the preview to zoom, facing switch and focus.
     */
    private val gesturesListener = object : CameraGesturesView.CameraGestureCallback {
        override fun onScale2(scale: Int) {
            viewModel.setZoomLevel(scale)
        }

        override fun onDoubleTap2() {
            // The double tap clicks the switch button, so it goes through the same guarded
            // listener as a real tap and toggles facing only when the config allows it.
            if (viewModel.getCameraConfig().supportsDoubleTapFacingSwitch()) {
                cameraOverlayView.cameraOverlaySwitchBtn.performClick()
            }
        }

        override fun onSingleTap(event: MotionEvent, x: Float, y: Float) {
            // In normal mode a tap shows the indicator and sets zoom or focus at the point, scaled
            // by the surface size (0 × 0 when there is no surface). In mask mode, or with a
            // trimmable effect, the raw event goes to the view model's touch listener, and nothing
            // happens if that listener is null.
            if (!galleryModeActive && !overlayHasMaskRecording) {
                showTouchIndicator(x, y)
                viewModel.setZoom(x, y,
                        surfaceView?.width ?: 0,
                        surfaceView?.height ?: 0)

            } else {
                viewModel.getTouchListener()?.onTouch(surfaceView, event)
            }
        }
    }

    /**
     * Read lazily without locking, so it is only touched on the main thread. It fails if the
     * arguments or the session-type entry are missing.
     */
    private val sessionType: CameraSessionType by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getSerializable("EXTRA_SESSION_TYPE") as CameraSessionType
    }
    /**
     * Null when newInstance was given no PiP config. The view model parameters then fall back to
     * DEFAULT.
     */
    private val pipConfig: PipConfig? by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<PipConfig>("EXTRA_PICTURE_IN_PICTURE_CONFIG")
    }

    /**
     * Enabled from attach. If handleBackPress returns false, the callback disables itself so the
     * next back press reaches the dispatcher, restarts the camera, and waits for the stop event
     * with a ResultObserver flagged true.
     */
    private val backPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!handleBackPress()) {
                isEnabled = false
                viewModel.restartCamera()
                viewModel.getStopEventLive().observe(viewLifecycleOwner, ResultObserver(this@CameraFragment, true))
            }
        }
    }

    /**
     * The view model is shared with the activity. Its parameters are PiP source params built from
     * the config's video (or DEFAULT) and the extras bundle (or an empty one).
     */
    internal val viewModel: CameraViewModel by sharedViewModel {
        parametersOf(
                pipConfig?.run { PictureInPictureSourceParams(video) }
                        ?: PictureInPictureSourceParams.DEFAULT,
                requireArguments().getBundle("EXTRA_BUNDLE") ?: Bundle()
        )
    }

    /**
     * The parent fragment is preferred over the context for both handlers. Registering the back
     * callback with this fragment as lifecycle owner ties it to the fragment's lifecycle.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        actionCallback = when {
            parentFragment is OnActionCallback -> parentFragment as OnActionCallback
            this.context is OnActionCallback -> this.context as OnActionCallback
            else -> {
                if (this.context == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(javaClass.simpleName, "Can not get ${OnActionCallback::class.java.simpleName} callback")
                }
                null
            }
        }
        galleryResultHandler = when {
            parentFragment is OnGalleryResultHandler -> parentFragment as OnGalleryResultHandler
            this.context is OnGalleryResultHandler -> this.context as OnGalleryResultHandler
            else -> {
                if (this.context == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(javaClass.simpleName, "Can not get ${OnGalleryResultHandler::class.java.simpleName} callback")
                }
                null
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("CameraFragment", "CameraFragment - onCreate")
        // Only a weak reference is handed over, so the shared view model does not keep the
        // fragment alive.
        viewModel.attach(WeakReference(this))
    }

    /**
     * Converts a URI into a gallery resource and selects it, the same selection the overlay's
     * background-effect gallery uses.
     */
    fun loadVideoFromUri(uri: Uri) {
        val res = viewModel.getGalleryResource(uri)
        viewModel.selectGalleryResource(res)
    }


    /**
     * Only a true value is handled; onResume calls it this way once camera permission is present.
     * The permission button shows exactly when gallery permission is missing, and the view model
     * is told the result either way.
     */
    override fun onCheckedChanged(checked: Boolean) {
        if (checked) {
            val isGalleryPermissionGranted = requireActivity().hasPermissions(getGalleryPermissions())
            bgEffectGalleryPermissionBtn.isVisible = !isGalleryPermissionGranted
            if (!isGalleryPermissionGranted) {
                // no permission => disable effect
                cameraOverlayView.clearEffectSelection()
            }
            viewModel.setGalleryPermissionGranted(isGalleryPermissionGranted)
        }
    }


    /**
     * The fragment is added with no container id and put on the child back stack under its tag.
     */
    override fun showFragment(fragment: Fragment, tag: String) {
        childFragmentManager.commit {
            add(fragment, tag)
            addToBackStack(tag)
        }
    }

    /**
     * Releases the player and detaches the overlay from its parent once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.releasePlayer()
        cameraParentView.removeView(cameraOverlayView)
    }

    override fun showTimer(state: TimerEntry) {
        viewModel.setTimerEntry(state)
    }


    /**
     * Clears the host handlers so no callback reaches a detached host.
     */
    override fun onDetach() {
        super.onDetach()
        actionCallback = null
        galleryResultHandler = null
    }

    override fun onPause() {
        // Must run before super.onPause. removeView only detaches the indicator if getView returns
        // the same instance that onResume added.
        cameraParentView.removeView(previewHolder.getView(requireContext()))
        super.onPause()

        Log.d("CameraFragment", "CameraFragment - onPause")

        // The surface and overlay are hidden and the preview is stopped. In Photo mode
        // restartCamera then runs, and it stops the preview again.
        surfaceView.isVisible = false
        cameraOverlayView.isVisible = false

        viewModel.stopPreview()

        if (viewModel.getRecordModeLive().value?.peekContent() == RecordMode.Photo) {
            restartCamera()
        }
    }

    /**
     * The indicator view is added before super.onResume so that onPause can remove the same
     * instance. A background effect resumes its player only with gallery permission, and an
     * EffectDescriptor restarts the preview; any other provider is left to the effects observer.
     */
    override fun onResume() {
        cameraParentView.addView(previewHolder.getView(requireContext()))
        super.onResume()

        Log.d("CameraFragment", "CameraFragment - onResume")

        if (viewModel.getEffectsLive().value is BackgroundEffectProvider &&
                requireActivity().hasPermissions(getGalleryPermissions())) {
            viewModel.resumePlayer()
        } else if (viewModel.getEffectsLive().value is EffectDescriptor) {
            viewModel.startPreview()
        }

        // The activity must implement CameraPermissionRequestHandler, or the cast throws. With
        // permission present, the gallery permission state is refreshed through
        // onCheckedChanged(true).
        val isCameraPermissionGranted = requireActivity().hasPermissions(getCameraPermissions())
        if (!isCameraPermissionGranted) {
            (requireActivity() as CameraPermissionRequestHandler).requestCameraPermissions()
        } else {
            onCheckedChanged(true)
        }

        surfaceView.isVisible = true
        cameraOverlayView.isVisible = true
    }

    /**
     * Order matters here: the timeline mode must exist before setupOverlay passes it to the
     * overlay, and the camera is initialised on the surface before any observer can start the
     * preview.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("CameraFragment", "CameraFragment - onViewCreated")
        resetTimeLineMode()
        viewModel.initCamera(surfaceView)
        setupOverlay()
        cameraOverlayView.setCheckedEffectActionCallback(checkableEffectActionCallback)

        viewModel.getEffectSelectionLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { handleEffectSelection(it) }
        })
        viewModel.getVideoSegmentsLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { onVideoSegmentsReady(it) }
        })
        // Maps a limit error to a message. The network check comes first, so a network error of
        // any class gets the network text. A DurationExceeded error with a 60000 ms limit formats
        // as 60.0 seconds. The same mapping is repeated for effect errors below, so both copies
        // must change together.
        viewModel.getLimitErrorEvent().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { error ->
                val message = when {
                    error.isNetworkError() -> getString(R.string.exception_msg_network_unavailable)
                    error is ResourceNotFoundException || error is EffectNotFoundException ->
                        getString(R.string.exception_msg_mask_is_not_found)
                    error is NoSpaceLeftException -> getString(R.string.exception_msg_no_space_left)
                    error is EffectNotAvailableException -> getString(R.string.exception_msg_mask_is_not_available)
                    error is ServerNotAvailableException -> getString(R.string.exception_msg_server_is_not_available)
                    error is NotEnoughSpaceException -> getString(R.string.err_no_space_left)
                    error is DurationExceededException -> getString(
                            R.string.err_video_duration_exceeded,
                            TimeUnit.MILLISECONDS.toSeconds(viewModel.getMaxRecordingDuration()).toFloat()
                    )
                    error is UnsupportedVideoException -> getString(R.string.background_effect_unsupported_video)
                    else -> error.message ?: getString(R.string.exception_msg_unknown_error)
                }
                cameraParentView.showSnackbar(message)
            }
        })
        // Each track value goes through updateTrackSelection, which also revalidates the track and
        // rebuilds the timeline.
        viewModel.getTrackDataLive().observe(viewLifecycleOwner, Observer { updateTrackSelection(it) })
        viewModel.getEffectErrorEvent().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { error ->
                val message = when {
                    error.isNetworkError() -> getString(R.string.exception_msg_network_unavailable)
                    error is ResourceNotFoundException || error is EffectNotFoundException ->
                        getString(R.string.exception_msg_mask_is_not_found)
                    error is NoSpaceLeftException -> getString(R.string.exception_msg_no_space_left)
                    error is EffectNotAvailableException -> getString(R.string.exception_msg_mask_is_not_available)
                    error is ServerNotAvailableException -> getString(R.string.exception_msg_server_is_not_available)
                    error is NotEnoughSpaceException -> getString(R.string.err_no_space_left)
                    error is DurationExceededException -> getString(
                            R.string.err_video_duration_exceeded,
                            TimeUnit.MILLISECONDS.toSeconds(viewModel.getMaxRecordingDuration()).toFloat()
                    )
                    error is UnsupportedVideoException -> getString(R.string.background_effect_unsupported_video)
                    else -> error.message ?: getString(R.string.exception_msg_unknown_error)
                }
                cameraParentView.showSnackbar(message)
            }
        })
        viewModel.getHeadphonesEventLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { show ->
                if (show) {
                    showHeadphonesDialog()
                }
            }
        })
        // The finished clip durations are set on the timeline and then passed to the overlay's
        // recording-finished handler, in that order.
        viewModel.getVideoDurationsLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { durations ->
                Log.d("CameraFragment", "cameraRecordingFinished VIDEO_DURATIONS:$durations")
                cameraOverlayView.setVideoDurations(durations)
                cameraOverlayView.onRecordingFinished(durations)
            }
        })
        viewModel.getNoticeEventLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let {
                cameraParentView.showSnackbar(R.string.camera_notice_message)
            }
        })
        viewModel.getRenderFpsLive().nonNull().observe(viewLifecycleOwner) { fps ->
            Log.d("CameraFragment", "Camera render fps = $fps")
            cameraOverlayView.setRenderFps(fps)
        }
        // A new duration interval updates the label, then rebuilds the timeline mode from the new
        // max duration and pushes it to the overlay.
        viewModel.getVideoDurationLive().nonNull().observe(viewLifecycleOwner) { interval ->
            cameraOverlayView.cameraOverlayTimeIntervalView.text = timeIntervalFormatter.format(interval)
            resetTimeLineMode()
            updateTimeLineMode()
        }
        viewModel.getCameraFpsLive().nonNull().observe(viewLifecycleOwner) { fps ->
            Log.d("CameraFragment", "Camera frames fps = $fps")
            cameraOverlayView.setCameraFps(fps)
        }
        viewModel.getStatusLive().nonNull().observe(viewLifecycleOwner) { debugMessage ->
            cameraOverlayView.setCameraInfoText(debugMessage)
        }
        viewModel.getCaptureInfoLive().nonNull().observe(viewLifecycleOwner) { captureInfo ->
            Log.d("CameraFragment", "Camera iso = " + captureInfo.first + " time = " + captureInfo.second)
            cameraOverlayView.setCaptureInfo(captureInfo.first, captureInfo.second)
        }
        // Only the start of recording is forwarded here; a false value is ignored.
        viewModel.getRecordingStatusLive().nonNull().observe(viewLifecycleOwner) { started ->
            Log.d("CameraFragment", "recordingChanged STARTED: $started")
            if (started) {
                cameraOverlayView.onRecordingStarted()
            }
        }
        // The record button is enabled only while nothing has been recorded, and only if the view
        // model allows toggling it. The remaining time is the view model's remaining duration
        // minus the progress, for example 15000 − 4000 = 11000.
        viewModel.getRecordingProgressLive().nonNull().observe(viewLifecycleOwner) { recordedLength ->
            setRecordButtonEnabledForOverlay(recordedLength == 0)
            Log.d("CameraFragment", "recordedLength: $recordedLength")
            cameraOverlayView.getRemainingTimeListener().invoke(viewModel.getRemainingDuration() - recordedLength)
            cameraOverlayView.setVideoRecordingProgress(recordedLength)
        }
        viewModel.getRecordModeLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { recordMode ->
                cameraOverlayView.setRecordMode(recordMode)
            }
        })
        // Every new effect provider is applied to the overlay and then restarts the preview.
        viewModel.getEffectsLive().nonNull().observe(viewLifecycleOwner) { actionProvider ->
            applyActionProvider(actionProvider)
            viewModel.startPreview()
        }
        viewModel.getGalleryThumbsLive().nonNull().observe(viewLifecycleOwner) { galleryThumbs ->
            cameraOverlayView.setBackgroundMaskThumbs(galleryThumbs)
        }
        // Only a true warning value shows the snackbar.
        viewModel.getSoundWarningEvent().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.takeIf { it }?.let {
                cameraParentView.showSnackbar(R.string.camera_warning_message)
            }
        })
        // Relays recording on/off to the host. observeViewModel also observes this event and uses
        // peekContent to update the overlay.
        viewModel.getRecordingActiveEvent().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { isRecording ->
                actionCallback?.onRecordingStateChanged(isRecording)
            }
        })
        // A recording error shows a generic failure snackbar and logs the error; no state is reset
        // here.
        viewModel.getRecordingErrorEvent().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { error ->
                cameraParentView.showSnackbar(R.string.err_camera_failure)
                Log.w("CameraFragment", "Camera error: $error")
            }
        })
        observeViewModel()
        // In a restored session the track from the arguments goes through the same permission and
        // validation checks as a freshly picked one; a null track removes the current one.
        // Its clips are listed again.
        if (sessionType == CameraSessionType.RESTORED_SESSION) {
            onRequestResult(requireArguments().getParcelable<TrackData>("EXTRA_AUDIO_TRACK_DATA"))
            // The saved clips arrive later through the video segments observer, which passes them
            // to onVideoSegmentsReady.
            viewModel.restoreSession()
        }
        // The overlay's speed control starts from the view model's current speed.
        cameraOverlayView.setSpeed(PlaybackSpeed.fromSpeed(viewModel.getSpeed()))
        cameraOverlayView.setCameraGestureCallback(gesturesListener)
        viewModel.getGalleryOpenedLive().observe(viewLifecycleOwner, Observer {
            actionCallback?.onCameraSettingChanged(it)
        })
        // Called last, after every observer is registered and the overlay is wired.
        actionCallback?.onReady()
    }

    override fun resetViewState() {
        viewModel.resetViewState()
    }

    /**
     * Decides what back or close does. A photo preview stops the preview, a running process
     * ignores the press, no active session resets the view, unsaved changes open the exit dialog,
     * and otherwise the camera closes.
     */
    fun handleBackPress(): Boolean {
        if (viewModel.photoState is PhotoState.Preview) {
            restartCamera()
        } else if (viewModel.getProcessingState() != ProcessingState.InProgress) {
            if (!viewModel.isSessionActive()) {
                resetViewState()
            } else if (viewModel.hasChanges()) {
                showRecordPermissionDialog()
            } else {
                closeCamera()
            }
        }
        return true
    }

    /**
     * With no clips the camera is left at once: the back callback is disabled, the camera
     * restarts, and the stop event is observed with a ResultObserver flagged true. With clips, the
     * exit dialog asks first.
     */
    private fun closeCamera() {
        if (viewModel.getRecordedVideos().isEmpty()) {
            backPressedCallback.isEnabled = false
            viewModel.restartCamera()
            viewModel.getStopEventLive().observe(viewLifecycleOwner, ResultObserver(this, true))
            return
        }
        showRecordPermissionDialog()
    }

    /**
     * Keeps the overlay and the view model in the same recording-active state.
     */
    private fun setRecordingActive(active: Boolean) {
        cameraOverlayView.setRecordingActive(active)
        viewModel.setRecordingActive(active)
    }

    private fun handleEffectSelection(state: CameraViewModel.EffectSelectionState) {
        when (state) {
            is CameraViewModel.EffectSelectionState.Cleared -> cameraOverlayView.clearEffectSelection()
            is CameraViewModel.EffectSelectionState.Selected -> cameraOverlayView.selectEffect(state.value)
        }
    }

    /**
     * Both picker outcomes end in onRequestResult, so a track picked through the UI and one
     * returned directly get the same permission and validation checks.
     */
    private fun pickAudioTrack(track: TrackData?) {
        when (val audioPickerState = viewModel.createAudioPicker(requireContext(), track)) {
            is ContentPicker.PickerState.RequestUi -> {
                viewModel.pickAudio(WeakReference(this), audioPickerState.intent) {
                    onRequestResult(it)
                }
            }
            is ContentPicker.PickerState.Content -> {
                onRequestResult(audioPickerState.content)
            }
            null -> {
                Log.w("CameraFragment", "Unhandled state - null")
            }
        }
    }

    /**
     * Registers the observers for effects, view state, recording, photo and screen state that
     * onViewCreated does not set up itself.
     */
    private fun observeViewModel() {
        viewModel.getMaskApplied().nonNull().observe(viewLifecycleOwner) { applied ->
            cameraOverlayView.setMaskApplied(applied)
        }
        viewModel.getColorEffectAppliedLive().nonNull().observe(viewLifecycleOwner) { applied ->
            cameraOverlayView.setColorEffectApplied(applied)
        }
        viewModel.getBackgroundEvent().nonNull().observe(viewLifecycleOwner) { beauty ->
            cameraOverlayView.cameraOverlayBeautyBtn.isActivated = beauty.peekContent()
        }
        // ColorEffects and Masks load their effect list into the overlay. Only Masks puts the
        // overlay into holder mode with the other controls disabled, and Idle also hides the wait
        // dialog.
        viewModel.getViewStateLive().nonNull().observe(viewLifecycleOwner) { state ->
            when (state) {
                is CameraViewState.ColorEffects -> {
                    applyRecordingMode(1000, state)
                    setEffectsForHolder(false)
                }
                is CameraViewState.Masks -> {
                    applyRecordingMode(1001, state)
                    setEffectsForHolder(true)
                }
                is CameraViewState.Idle -> {
                    cameraWaitDialog.isVisible = false
                    setEffectsForHolder(false)
                    cameraOverlayView.setCameraViewState(state)
                }
                else -> {
                    setEffectsForHolder(false)
                    cameraOverlayView.setCameraViewState(state)
                }
            }
        }
        viewModel.getRecordingActiveEvent().observe(viewLifecycleOwner, Observer { event ->
            event?.peekContent()?.let { cameraOverlayView.setRecordingActive(it) }
        })
        // In single-record configs a finished recording goes straight to the Next path.
        viewModel.getRecordingFinishedEvent().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let {
                if (!viewModel.getCameraConfig().supportsMultiRecords()) {
                    onNextClicked()
                }
            }
        })
        // A new clip is added, the durations are synced and the view is reset. Single-record
        // configs then continue to Next, while multi-record configs only hide the wait dialog.
        viewModel.getVideoDetailsLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { videoRecord ->
                addRecord(videoRecord)
                updateVideoDurations()
                resetViewState()
                if (!viewModel.getCameraConfig().supportsMultiRecords()) {
                    onNextClicked()
                } else {
                    cameraWaitDialog.isVisible = false
                }
            }
        })
        // The picture shows until it is saved (or its save fails); then the preview starts again.
        viewModel.getPhotoLive().observe(viewLifecycleOwner, Observer { event ->
            if (event == null) {
                cameraWaitDialog.isVisible = false
                viewModel.startPreview()
            }
            event?.getContentIfNotHandled()?.let { bitmap -> showPhotoPreview(bitmap) }
        })
        // The record and photo taps, and the countdowns, go on from the state the view model sets.
        viewModel.getScreenStateLive().nonNull().observe(viewLifecycleOwner) { state ->
            // The record-mode tabs and the overlay's controls as the state's settings say: the tabs
            // hidden while recording, gone in PiP.
            recordModeTabLayout.visibility = state.states.recordModesVisibility
            cameraOverlayView.setRecordingSettings(state.states)
            // VideoRecording starts audio capture and then resumes video through the overlay
            // listener. PhotoCapture takes the photo unless photoState is Idle, both timer states
            // start the countdown, and every other state cancels it.
            when (state) {
                is ScreenState.VideoRecording -> viewModel.startAudioRecording().also { overlayListener.onRecordingResumed() }
                is ScreenState.PhotoCapture -> if (viewModel.photoState != PhotoState.Idle) viewModel.takePhoto()
                is ScreenState.VideoTimer -> cameraOverlayView.startCountdown(state.timerEntry)
                is ScreenState.PhotoTimer -> cameraOverlayView.startCountdown(state.timerEntry)
                else -> cameraOverlayView.cancelCountdown()
            }
        }
        viewModel.getCameraFacingLive().nonNull().observe(viewLifecycleOwner) { newFacing ->
            cameraOverlayView.setCameraFacing(newFacing)
        }
        viewModel.getVideoRecordSpeed().nonNull().observe(viewLifecycleOwner) { speedValue ->
            cameraOverlayView.setRecordingSpeedIcon(PlaybackSpeed.fromSpeed(speedValue))
        }
        viewModel.getFlashlightLive().nonNull().observe(viewLifecycleOwner) { enabled ->
            cameraOverlayView.setFlashlightEnabled(enabled)
        }
        viewModel.getMicMutedLive().nonNull().observe(viewLifecycleOwner) { enabled ->
            cameraOverlayView.setMuteMicEnabled(enabled)
        }
        // The Masks and Colours buttons follow the mask list as it loads.
        viewModel.getEffectsAvailable().nonNull().observe(viewLifecycleOwner) {
            // The screen state is only reset when the view model reports idle, so a state that is
            // not idle is left in place.
            if (viewModel.isIdleState()) viewModel.resetScreenState()
        }
    }

    /**
     * Sets the overlay's capabilities from the camera config first, then wires the click
     * listeners, then the timer, loader and formatter providers, and finally the action callback.
     */
    private fun setupOverlay() {
        cameraOverlayView.apply {
            setSupportsAllRecordingMode(viewModel.isRecordModeSwitchAvailable())
            setSupportsFlashlight(viewModel.getCameraConfig().isFlashlightEnabled())
            setSupportsMuteMic(viewModel.getCameraConfig().isMuteMicEnabled())
            setSupportsPip(viewModel.isPipMode())
            setSupportsMultiRecords(viewModel.getCameraConfig().supportsMultiRecords())
            setSupportsSpeedRecording(viewModel.getCameraConfig().isSpeedEnabled())
            setSupportsSwitchFacing(viewModel.getCameraConfig().isSwitchCameraEnabled())
            setSupportsExternalMusic(viewModel.isMusicAvailable())
            setSupportsGallery(viewModel.getCameraConfig().isGalleryEnabled())
            setSupportsMaxDurationSwitcher(viewModel.getCameraConfig().supportsMaxDurationSwitcher())
            setLutIntensityEnabled(false)
            // This local delegate resolves once, and the same instance is passed to the overlay
            // and to every guarded listener in this block.
            val clickGuard: ClickGuard by inject()
            setActionPerIntervalHandler(clickGuard)
            cameraOverlaySwitchBtn.setGuardedClickListener(clickGuard) {
                viewModel.toggleCameraFacing()
            }
            cameraOverlayFlashlightBtn.setGuardedClickListener(clickGuard) {
                viewModel.toggleFlashlight()
            }
            cameraOverlayMuteMicBtn.setGuardedClickListener(clickGuard) {
                viewModel.toggleMute()
            }
            // Opens the audio picker seeded with the current track.
            getMusicIconView().setGuardedClickListener(clickGuard) {
                pickAudioTrack(viewModel.getTrackData())
            }
            cameraOverlayMusicDeleteBtn.setGuardedClickListener(clickGuard) {
                viewModel.clearTrack()
            }
            // The toggle returns the new beauty state, which is logged as a mask applied or
            // cancelled event before the view resets.
            cameraOverlayBeautyBtn.setGuardedClickListener(clickGuard) {
                val beautyApplied = viewModel.toggleBeauty()
                sendBeautyEvent(beautyApplied)
                resetViewState()
            }
            cameraOverlayColorEffectsBtn.setGuardedClickListener(clickGuard) {
                viewModel.postState(CameraViewState.ColorEffects())
            }
            cameraOverlayMasksBtn.setGuardedClickListener(clickGuard) {
                viewModel.postState(CameraViewState.Masks())
            }
            // The only overlay control here with a plain, unguarded listener. The duration
            // observer in onViewCreated rebuilds the timeline after each cycle.
            cameraOverlayTimeIntervalView.setOnClickListener {
                viewModel.cycleVideoDuration()
            }
            // Does nothing with no clips. Otherwise popups are hidden and a confirmation is shown:
            // confirming deletes the last clip, while cancel or dismiss only resets the view.
            cameraOverlayDeleteLastBtn.setGuardedClickListener(clickGuard) {
                if (!viewModel.getRecordedVideos().isEmpty()) {
                    this@CameraFragment.cameraOverlayView.hidePopups()
                    viewModel.getConfirmationDialogProvider().show(
                            WeakReference(context),
                            childFragmentManager,
                            DialogsHolder.DELETE_LAST_VIDEO,
                            false,
                            { deleteLastRecord() },
                            { resetViewState() },
                            { resetViewState() }
                    )
                }
            }
            // Removes the tooltip from every record-mode tab.
            for (i in 0 until recordModeTabLayout.tabCount) {
                recordModeTabLayout.getTabAt(i)?.let { tab ->
                    TooltipCompat.setTooltipText(tab.view, null)
                }
            }
            // Tab 0 is Photo and tab 1 is Video; any other position throws.
            recordModeTabLayout.doOnTabSelected { position ->
                val recordMode = when (position) {
                    0 -> RecordMode.Photo
                    1 -> RecordMode.Video
                    else -> throw IllegalStateException("Unknown camera record mode!")
                }
                viewModel.setRecordMode(recordMode)
            }
            // Selects the Video tab only when the current mode is Video; a null mode selects
            // Photo.
            val currentRecordMode = viewModel.getRecordModeLive().value?.peekContent()
            recordModeTabLayout.getTabAt(if (currentRecordMode == RecordMode.Video) 1 else 0)?.select()
            cameraOverlayNextBtn.setGuardedClickListener(clickGuard) {
                onNextClicked()
            }
            // Behaves exactly like the system back press.
            cameraOverlayCloseView.setGuardedClickListener(clickGuard) {
                if (!handleBackPress()) {
                    backPressedCallback.isEnabled = false
                    viewModel.restartCamera()
                    viewModel.getStopEventLive().observe(viewLifecycleOwner, ResultObserver(this@CameraFragment, true))
                }
            }
            // With permission the picker opens in NORMAL mode. Without it the mode is stored and
            // permission is requested; the activity must implement
            // GalleryPermissionRequestHandler, or the cast throws.
            cameraOverlayGalleryBtn.setGuardedClickListener(clickGuard) {
                if (requireActivity().hasPermissions(getGalleryPermissions())) {
                    loadGalleryUris(GalleryMode.NORMAL)
                } else {
                    galleryMode = GalleryMode.NORMAL
                    (requireActivity() as GalleryPermissionRequestHandler).requestGalleryPermissions()
                }
            }
            this@CameraFragment.bgEffectOpenGalleryBtn.setThrottledClickListener {
                if (requireActivity().hasPermissions(getGalleryPermissions())) {
                    loadGalleryUris(GalleryMode.FEATURE_BACKGROUND)
                } else {
                    galleryMode = GalleryMode.FEATURE_BACKGROUND
                    (requireActivity() as GalleryPermissionRequestHandler).requestGalleryPermissions()
                }
            }
            // Always asks for gallery permission, under the background-effect mode.
            this@CameraFragment.bgEffectGalleryPermissionBtn.setThrottledClickListener {
                galleryMode = GalleryMode.FEATURE_BACKGROUND
                (requireActivity() as GalleryPermissionRequestHandler).requestGalleryPermissions()
            }
            cameraOverlaySpeedBtn.setGuardedClickListener(clickGuard) {
                viewModel.postState(CameraViewState.Speed)
            }
            // Shows the timer UI anchored to its button with the current countdown seconds, then
            // switches to the Timer view state.
            cameraOverlayTimerBtn.setGuardedClickListener(clickGuard) {
                viewModel.getTimerActionProvider().showTimer(
                        this@CameraFragment,
                        viewModel.getCountdownSecondsLive().value,
                        cameraOverlayTimerBtn
                )
                viewModel.postState(CameraViewState.Timer())
            }
            cameraOverlayPipBtn.setGuardedClickListener(clickGuard) {
                showPipSettings()
            }
            cameraOverlayDebugBtn.setGuardedClickListener(clickGuard) {
                this@CameraFragment.cameraConfigViewerParentView.isVisible = true
            }
            this@CameraFragment.cameraConfigViewerCloseView.setGuardedClickListener(clickGuard) {
                this@CameraFragment.cameraConfigViewerParentView.isVisible = false
            }
            val recordingAnimationProvider: RecordingAnimationProvider by inject()
            setRecordingAnimationProvider(recordingAnimationProvider)
            val timerAnimationProvider: TimerAnimationProvider by inject()
            setTimerAnimationProvider(timerAnimationProvider)
            val timerUpdateProvider: TimerUpdateProvider by inject()
            setTimerUpdateProvider(timerUpdateProvider)
            setTimerStateProvider(viewModel.getTimerStateProvider())
            setTimerActionProvider(viewModel.getTimerActionProvider())
            // Applies an initial timer entry when the provider has one for the button.
            viewModel.getTimerStateProvider().getTimerEntry(cameraOverlayTimerBtn)?.let {
                viewModel.setTimerEntry(it)
            }
            setImageLoader(imageLoader)
            setDurationFormatter(durationFormatter)
            setTimeLineDurationFormatter(timeLineDurationFormatter)
            // Reads the lateinit timeline mode, so resetTimeLineMode must have run before this.
            setTimeLineMode(timeLineMode)
            cameraOverlayCloseView.setDescription(context.getString(R.string.camera_control_close))
            setActionCallback(overlayListener)
        }
        // Opens PiP settings on entry when the view model decides it should for this config.
        if (viewModel.shouldOpenPip(pipConfig)) {
            showPipSettings()
        }
    }

    /**
     * Converts the minimum duration to whole seconds, truncating, so 3500 ms gives 3. The seconds
     * fill the duration string through MessageFormat, and that text is then inserted into the
     * first-video message with String.format.
     */
    private fun buildFirstVideoMessage(): String {
        val minDuration = viewModel.getCameraConfig().getMinRecordingDuration()
        val seconds = TimeUnit.MILLISECONDS.toSeconds(minDuration)
        val durationText = MessageFormat.format(getString(R.string.message_record_video_duration), seconds)
        return getString(R.string.message_record_first_video).format(durationText)
    }

    /**
     * Nothing happens unless media access passes. No clips, or clips below the minimum, give the
     * first-video message. In single-record mode a clip that is too short is also deleted. Enough
     * footage goes to the host as recorded for a new session, or as restored otherwise, with the
     * current track.
     */
    private fun updateVideoDurationsFromNext() {
        if (checkPermissions()) {
            if (viewModel.getRecordedVideos().isEmpty()) {
                cameraWaitDialog.isVisible = false
                cameraParentView.showSnackbar(buildFirstVideoMessage())
            } else if (viewModel.getRecordedVideos().isMinDurationReached()) {
                if (viewModel.isNewSession()) {
                    notifyActionCallbacks(viewModel.getRecordedVideos().getRecords())
                } else {
                    val videos = viewModel.getRecordedVideos().getRecords()
                    actionCallback?.onVideosRestored(videos, viewModel.getTrackData())
                }
            } else {
                cameraWaitDialog.isVisible = false
                cameraParentView.showSnackbar(buildFirstVideoMessage())
                if (!viewModel.getCameraConfig().supportsMultiRecords()) {
                    deleteLastRecord()
                }
            }
        }
    }

    private fun notifyActionCallbacks(videos: List<VideoDetails>) {
        actionCallback?.onVideosRecorded(videos, viewModel.getTrackData())
    }

    /**
     * Signals a change for the effect type the overlay currently shows, not for the tapped
     * effect's type.
     */
    private fun handleEffectTypeChange() {
        when (cameraOverlayView.getEffectTypeId()) {
            1000 -> viewModel.colorEffectChanged()
            1001 -> viewModel.maskEffectChanged()
        }
    }

    /**
     * Colour effects are applied by URI and masks by the whole effect; any other type id does
     * nothing.
     */
    private fun applyArEffect(arEffect: ArEffect) {
        when (arEffect.typeId) {
            1000 -> viewModel.applyColorEffectAsync(arEffect.uri)
            1001 -> viewModel.applyArEffectAsync(arEffect)
        }
    }

    /**
     * Syncs the recorded total in the view model, refreshes the screen state, and redraws the
     * timeline from the clip durations in ms. An empty list also re-enables the record button.
     */
    internal fun updateVideoDurations() {
        val videoDurations: List<VideoDetails> = viewModel.getRecordedVideos().getRecords()

        val mediaSegmentDurations = videoDurations.map { it.durationMs }
        viewModel.syncRecordedDuration()
        // The controls that follow the clips (delete, Next, beauty) as the settings now say.
        viewModel.resetScreenState()

        // add recorded segments to overlay
        cameraOverlayView.setVideoDurations(mediaSegmentDurations)

        if (videoDurations.isEmpty()) {
            setRecordButtonEnabledForOverlay(true)
        }
    }

    /**
     * The preview stops before the picker opens. A null URI list is reported as empty. The UI
     * callback reads galleryMode when the result arrives, so it reports the mode current at that
     * moment.
     */
    private fun loadGalleryUris(mode: GalleryMode) {
        galleryMode = mode
        viewModel.stopPreview()

        val videoPickerState = viewModel.createVideoPicker(requireContext(), mode)
        when (videoPickerState) {
            is ContentPicker.PickerState.RequestUi -> {
                viewModel.pickVideos(
                        hostFragment = WeakReference(this),
                        intent = videoPickerState.intent,
                        block = {
                            galleryResultHandler?.onUrisSelected(galleryMode, it ?: emptyList())
                        }
                )
            }
            is ContentPicker.PickerState.Content -> {
                galleryResultHandler?.onUrisSelected(galleryMode, videoPickerState.content ?: emptyList())
            }
            null -> {
                Log.w("CameraFragment", "Unhandled state - null")
            }
        }
    }

    /**
     * Adds the PiP settings dialog to the child back stack and switches the view state to Pip.
     */
    private fun showPipSettings() {
        childFragmentManager.beginTransaction()
                .add(PipSettingsDialog.newInstance(), "PipSettingsDialog")
                .addToBackStack("PipSettingsDialog")
                .commit()
        viewModel.postState(CameraViewState.Pip())
    }

    /**
     * Centers the indicator on the tap point; a 100 px wide indicator tapped at x = 300 is placed
     * at x = 250. Its animation is cancelled while it is moved, then restarted.
     */
    private fun showTouchIndicator(x: Float, y: Float) {
        val context = context ?: return
        val indicator = previewHolder.getView(context)
        val indicatorHolder = previewHolder
        indicatorHolder.cancel()
        indicator.x = x - indicator.measuredWidth / 2
        indicator.y = y - indicator.measuredHeight / 2
        indicatorHolder.start()
    }

    /**
     * A background effect forces the front camera and allows speed recording only in holder mode;
     * any other provider turns speed recording off.
     */
    private fun applyActionProvider(actionProvider: BaseEffectProvider) {
        overlayHasMaskRecording = actionProvider.effectInfo.isTrimmable
        when (actionProvider) {
            is BackgroundEffectProvider -> {
                viewModel.setCameraFacing(CameraFacing.FRONT)
                cameraOverlayView.setSpeedRecording(galleryModeActive)
            }
            else -> {
                cameraOverlayView.setSpeedRecording(false)
            }
        }
    }

    /**
     * The title, artist and delete button follow the track, so a null track clears them. The
     * timeline is rebuilt only when the view model accepts the track.
     */
    private fun updateTrackSelection(track: TrackData?) {
        cameraOverlayView.setEffectTitle(track?.title, track?.artist)
        cameraOverlayView.setTrackDeleteVisibility(track != null)
        if (viewModel.setTrackAndValidate(track)) {
            resetTimeLineMode()
            updateTimeLineMode()
        }
    }

    /**
     * True enters holder mode: the other controls are disabled, and speed recording is allowed
     * only if the current provider is a background effect.
     */
    private fun setEffectsForHolder(value: Boolean) {
        galleryModeActive = value
        cameraOverlayView
                .run {
                    setAllControlsEnabled(!value)
                    setSpeedRecording(value &&
                            viewModel.getEffectsLive().value is BackgroundEffectProvider
                    )
                }
    }

    private fun updateTimeLineMode() {
        cameraOverlayView.setTimeLineMode(timeLineMode)
    }

    /**
     * A track needs a readable local file or gallery permission; otherwise it is removed. A track
     * that fails validation against the min recording duration shows a message, if there is one, and leaves
     * the current track in place. A null track removes the current one.
     */
    override fun onRequestResult(track: TrackData?) {
        val uri = track?.uri
        // Only a local file URI that can be read counts as readable; any other URI needs gallery
        // permission.
        val canRead = if (uri != null && uri.isLocalFile()) uri.toFile().canRead() else false
        if (track != null) {
            if (!canRead && !requireActivity().hasPermissions(getGalleryPermissions())) {
                viewModel.clearTrack()
                return
            }
            // Validated against the view model's minimum recording duration; any result other than
            // ACCEPTABLE stops here.
            val checkResult = viewModel.getTrackDataValidator().validate(track.uri, viewModel.getMinRecordingDuration())
            if (checkResult != TrackCheckResult.ACCEPTABLE) {
                val message = checkResult.toMessage(requireContext())
                if (message != null) {
                    cameraParentView.showSnackbar(message)
                }
                return
            }
            viewModel.setTrack(track)
            return
        }
        viewModel.clearTrack()
    }

    /**
     * Passes the view model's permission LiveData to the checker along with the activity.
     */
    private fun checkPermissions(): Boolean {
        return permissionChecker.checkMediaAccess(requireActivity(), viewModel.getPermissionLive())
    }

    private fun showDialog(dialog: Scaler,
                           hideDialog: Boolean = false,
                           onCancel: () -> Unit = {},
                           onConfirm: () -> Unit = {},
                           onDismiss: () -> Unit = {},
                           onExtra: () -> Unit = {}) {
        // The provider takes onConfirm before onCancel, so the third positional argument of
        // showDialog is onCancel even though the provider sees it fourth.
        viewModel.getResetDialogProvider().show(childFragmentManager, dialog, hideDialog, onConfirm, onCancel, onDismiss, onExtra)
    }

    private fun showRecordPermissionDialog() {
        // The onCancel argument disables the back callback and observes the stop event with a flag
        // of true. The onConfirm argument re-enables it and observes with false. Both restart the
        // camera first.
        showDialog(ExitCameraDialog, false, {
            backPressedCallback.isEnabled = false
            viewModel.restartCamera()
            viewModel.getStopEventLive().observe(viewLifecycleOwner, ResultObserver(this, true))
        }, {
            backPressedCallback.isEnabled = true
            viewModel.restartCamera()
            viewModel.getStopEventLive().observe(viewLifecycleOwner, ResultObserver(this, false))
        })
    }

    /**
     * Type 1000 observes the LUT list and 1001 reloads stored effects, each shown only in its own
     * state; any other id only clears the overlay. If the list already holds a value, LiveData delivers it inside observe, before
     * setCameraViewState below, so the second setEffects argument compares the overlay's previous
     * state with the incoming one.
     */
    private fun applyRecordingMode(recordMode: Int, cameraViewState: CameraViewState) {
        cameraOverlayView.clearEffects()
        if (recordMode != 1000) {
            if (recordMode == 1001) {
                with(viewModel) {
                    loadFromStorage()
                    // Old observers are removed before a new one is added, so entering Masks again
                    // does not stack observers. The same applies to the colour list below.
                    getArEffects().removeObservers(viewLifecycleOwner)
                    getArEffects().observe(viewLifecycleOwner) { arEffects ->
                        if (getViewStateLive().value is CameraViewState.Masks) cameraOverlayView.setEffects(arEffects, cameraOverlayView.getCameraViewState() != cameraViewState)
                    }
                }
            }
        } else {
            viewModel.loadColorEffects()
            viewModel.getColorEffects().removeObservers(viewLifecycleOwner)
            viewModel.getColorEffects().observe(viewLifecycleOwner) { luts ->
                if (viewModel.getViewStateLive().value is CameraViewState.ColorEffects) cameraOverlayView.setEffects(luts, cameraOverlayView.getCameraViewState() != cameraViewState)
            }
        }
        cameraOverlayView.setCameraViewState(cameraViewState)
    }

    /**
     * A confirmation whose three callbacks all do nothing.
     */
    private fun showHeadphonesDialog() {
        viewModel.getConfirmationDialogProvider().show(
            WeakReference(context),
            childFragmentManager,
            DialogsHolder.PIP_USE_HEADPHONES,
            false, {}, {}, {})
    }

    /**
     * Only stops the preview. It is started again by the effects observer, by a null photo event,
     * or in onResume.
     */
    private fun restartCamera() {
        viewModel.stopPreview()
    }

    /**
     * The preview stops before the captured bitmap is shown in the wait dialog.
     */
    private fun showPhotoPreview(bitmap: Bitmap) {
        viewModel.stopPreview()
        cameraWaitDialog.apply {
            isVisible = true
            setPicture(bitmap)
        }
    }

    /**
     * Adds each clip, skipping duplicates, then redraws the durations once.
     */
    private fun addRecordings(mediaSession: SessionData) {
        mediaSession.videoRecords.forEach { addRecord(it) }
        updateVideoDurations()
    }

    /**
     * The clip list and timeline are cleared and rebuilt from the segments. In single-record
     * configs every clip is dropped. Recording-active is restored from the last event, or false if
     * there is none.
     */
    private fun onVideoSegmentsReady(videoSegments: SessionData) {
        viewModel.getRecordedVideos().clear()
        cameraOverlayView.clearTimeline()

        val recordings = if (!viewModel.getCameraConfig().supportsMultiRecords()) {
            videoSegments.copy(videoRecords = emptyList())
        } else {
            videoSegments
        }
        addRecordings(recordings)

        setRecordingActive(viewModel.getRecordingActiveEvent().value?.peekContent() ?: false)
    }

    /**
     * A clip already in the list is not added again, but setVideoDuration runs either way.
     */
    private fun addRecord(videoRecord: VideoDetails) {
        if (!viewModel.getRecordedVideos().contains(videoRecord)) {
            viewModel.getRecordedVideos().add(videoRecord)
        }
        cameraOverlayView.setVideoDuration(videoRecord.durationMs)
    }

    /**
     * Creates a new mode from the current max duration. updateTimeLineMode pushes it to the
     * overlay.
     */
    private fun resetTimeLineMode() {
        timeLineMode = TimeLineRecorderView.ActionMode(viewModel.getMaxRecordingDuration())
    }

    /**
     * The overlay segment is removed before the record. An empty list throws
     * IllegalStateException, so callers check for clips first.
     */
    private fun deleteLastRecord() {
        cameraOverlayView.removeLastSegment()
        val lastRecord = viewModel.getRecordedVideos().removeLastRecord() ?: error("Last record must exist!")
        lastRecord.sourceUri
        viewModel.deleteRecord(lastRecord)
        updateVideoDurations()
    }

    private fun sendBeautyEvent(applied: Boolean) {
        val eventName = if (applied) "mask_applied" else "mask_canceled"
        // Uses "Beauty" as the effect name when the config has none.
        viewModel.logMaskEvent(eventName, viewModel.getCameraConfig().getBeautyEffectName() ?: "Beauty")
    }

    /**
     * Single-record configs show a blurred wait dialog while the clip is checked. The preview
     * stops in every case.
     */
    private fun onNextClicked() {
        if (!viewModel.getCameraConfig().supportsMultiRecords()) {
            cameraWaitDialog.visibility = View.VISIBLE
            cameraWaitDialog.showBlurBackground()
        }
        viewModel.stopPreview()
        updateVideoDurationsFromNext()
    }

    /**
     * Does nothing when the view model disallows toggling the record button.
     */
    private fun setRecordButtonEnabledForOverlay(value: Boolean) {
        if (viewModel.canToggleRecordButton()) {
            cameraOverlayView.setRecordButtonEnabled(value)
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // NORMAL and AUTOCUT reopen the picker when loading starts. The background-effect mode
        // shows or hides its container. ADD_TO_TRIMMER is only logged.
        when (galleryMode) {
            GalleryMode.NORMAL, GalleryMode.AUTOCUT -> {
                if (isLoading) {
                    loadGalleryUris(galleryMode)
                }
            }
            GalleryMode.FEATURE_BACKGROUND -> {
                cameraOverlayView.
                setupBackgroundMaskContainer(isLoading)
            }
            GalleryMode.ADD_TO_TRIMMER -> {
                Log.w("CameraFragment", "Unhandled state - $galleryMode")
            }
        }
    }

    companion object {
        /**
         * The keys here match those read by the lazy properties, the view model parameters and
         * onViewCreated. The audio track is read only for a restored session.
         */
        fun newInstance(
                audioTrackData: TrackData?,
                pictureInPictureConfig: PipConfig?,
                sessionType: CameraSessionType,
                extras: Bundle
        ): CameraFragment {
            return CameraFragment().apply {
                arguments = bundleOf(
                        "EXTRA_AUDIO_TRACK_DATA" to audioTrackData,
                        "EXTRA_PICTURE_IN_PICTURE_CONFIG" to pictureInPictureConfig,
                        "EXTRA_SESSION_TYPE" to sessionType,
                        "EXTRA_BUNDLE" to extras
                )
            }
        }
    }

}
