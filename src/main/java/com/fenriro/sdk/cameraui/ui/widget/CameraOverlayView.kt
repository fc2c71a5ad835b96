package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.AnimationController
import app.camera.PlaybackListener
import app.camera.TimerEntry
import app.camera.TimerActionProvider
import app.camera.TimerStateProvider
import app.camera.TimerView
import app.camera2.CameraViewState
import app.camera2.PlaybackSpeed
import app.camera2.RecordMode
import app.camera2.RecordingSettings
import app.draft2.DurationFormatter2
import app.effects.media.ClickGuard
import app.effects.media.ImageLoader
import app.media3.MediaItem
import app.ui.AnimatorCallback
import app.ui.EffectsAdapter
import camera.capture.CameraFacing
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.widget.TitledImageView
import gallery.CheckableThumb
import kotlinx.android.synthetic.main.view_camera_overlay.view.*
import resources.R

/**
 * The camera's controls over the preview: its buttons, the recorded segments bar, the effect list
 * and the background mask thumbs. Clicks the fragment does not handle itself go to [ActionCallback].
 */
class CameraOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface ActionCallback {
        fun onRecordingCancel()
        fun onRecordingResumed()
        fun onScrollOffset(offset: Int)
        fun onSpeedSelected(cameraSpeed: PlaybackSpeed)
        fun onEffectSelected(galleryResource: MediaItem)
        fun onCountdownFinished()
        fun isNextEnabled(): Boolean
        fun getMaxDuration(): Long
        fun onRecordStart()
        fun onBgEffectGalleryOpened()
        fun onBgEffectSelectedFromGallery(galleryResource: MediaItem)
        fun getTimelineDuration(): Long
        fun seek(currentDurationPercent: Float)
        fun onPhotoCapture()
        fun getRecordedDuration(): Long
    }

    private val gesturesView: CameraGesturesView
    private val musicBtn: TitledImageView
    private val recordBtn: TitledImageView
    private val effectsList: RecyclerView
    private val backgroundMaskContainer: LinearLayout
    private val effectsAdapter = EffectsAdapter(R.layout.item_camera_effect)

    private var actionCallback: ActionCallback? = null
    private var clickGuard: ClickGuard? = null
    private var recordingAnimation: AnimationController? = null
    private var timerAnimation: TimerView? = null
    private var timerUpdate: PlaybackListener? = null
    private var timerStateProvider: TimerStateProvider? = null
    private var timerActionProvider: TimerActionProvider? = null
    private var durationFormatter: DurationFormatter2? = null
    private var timeLineDurationFormatter: DurationFormatter2? = null
    private var cameraViewState: CameraViewState? = null
    private var speed = PlaybackSpeed.default
    private var recordMode: RecordMode = RecordMode.Video
    private var recordingActive = false
    private var supportsFlashlight = false
    private var supportsMultiRecords = true
    private var supportsSpeedRecording = false
    private var supportsMaxDurationSwitcher = false
    private var renderFps = 0f
    private var cameraFps = 0f
    private var cameraInfo = ""
    private var captureInfo = ""
    private val segments = mutableListOf<Long>()

    init {
        inflate(context, R.layout.view_camera_overlay, this)
        gesturesView = findViewById(R.id.cameraOverlayGesturesView)
        musicBtn = findViewById(R.id.cameraOverlayMusicBtn)
        recordBtn = findViewById(R.id.cameraOverlayRecordBtn)
        effectsList = findViewById(R.id.cameraOverlayEffectsList)
        backgroundMaskContainer = findViewById(R.id.cameraOverlayBackgroundMaskContainer)
        effectsList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        effectsList.adapter = effectsAdapter
        recordBtn.setOnClickListener { if (clickGuard?.canClick() != false) onRecordClicked() }
    }

    fun setActionCallback(callback: ActionCallback) {
        actionCallback = callback
        cameraOverlayNextBtn.isEnabled = callback.isNextEnabled()
    }

    fun setCheckedEffectActionCallback(listener: EffectsAdapter.EffectClickListener) {
        effectsAdapter.clickListener = listener
    }

    internal fun setCameraGestureCallback(callback: CameraGesturesView.CameraGestureCallback) {
        gesturesView.cameraGestureCallback = callback
    }

    fun setActionPerIntervalHandler(guard: ClickGuard) {
        clickGuard = guard
    }

    fun setRecordingAnimationProvider(provider: AnimationController) {
        recordingAnimation = provider
        addView(provider.getView(context))
    }

    fun setTimerAnimationProvider(provider: TimerView) {
        timerAnimation = provider
    }

    fun setTimerUpdateProvider(provider: PlaybackListener) {
        timerUpdate = provider
    }

    fun setTimerStateProvider(provider: TimerStateProvider) {
        timerStateProvider = provider
        cameraOverlayTimerBtn.isVisible = provider.isTimerAvailable()
    }

    fun setTimerActionProvider(provider: TimerActionProvider) {
        timerActionProvider = provider
    }

    fun setImageLoader(loader: ImageLoader) {
        effectsAdapter.imageLoader = loader
    }

    fun setDurationFormatter(formatter: DurationFormatter2) {
        durationFormatter = formatter
    }

    fun setTimeLineDurationFormatter(formatter: DurationFormatter2) {
        timeLineDurationFormatter = formatter
        updateTimeInterval()
    }

    fun setTimeLineMode(mode: TimeLineRecorderView.ActionMode) {
        cameraOverlayTimeLineRecorderView.actionMode = mode
        updateTimeInterval()
    }

    fun setSupportsAllRecordingMode(supported: Boolean) {
        if (!supported) recordMode = RecordMode.Video
    }

    fun setSupportsFlashlight(supported: Boolean) {
        supportsFlashlight = supported
        cameraOverlayFlashlightBtn.isVisible = supported
    }

    fun setSupportsMuteMic(supported: Boolean) {
        cameraOverlayMuteMicBtn.isVisible = supported
    }

    fun setSupportsPip(supported: Boolean) {
        cameraOverlayPipBtn.isVisible = supported
    }

    fun setSupportsMultiRecords(supported: Boolean) {
        supportsMultiRecords = supported
        cameraOverlayDeleteLastBtn.isVisible = supported && segments.isNotEmpty()
    }

    fun setSupportsSpeedRecording(supported: Boolean) {
        cameraOverlaySpeedBtn.isVisible = supported
    }

    fun setSupportsSwitchFacing(supported: Boolean) {
        cameraOverlaySwitchBtn.isVisible = supported
    }

    fun setSupportsExternalMusic(supported: Boolean) {
        musicBtn.isVisible = supported
    }

    fun setSupportsGallery(supported: Boolean) {
        cameraOverlayGalleryBtn.isVisible = supported
    }

    fun setSupportsMaxDurationSwitcher(supported: Boolean) {
        supportsMaxDurationSwitcher = supported
        cameraOverlayTimeIntervalView.isVisible = supported
    }

    /**
     * Each control as the screen state's settings show it: the recorded bar (progress) only in
     * video mode, the max-duration switcher (timeline) only where it is supported.
     */
    fun setRecordingSettings(settings: RecordingSettings) = with(settings) {
        recordBtn.isVisible = recordButtonVisible
        cameraOverlayGalleryBtn.isVisible = galleryVisible
        musicBtn.isVisible = musicVisible
        cameraOverlayMuteMicBtn.isVisible = muteMicVisible
        cameraOverlayPipBtn.isVisible = pipLayoutsVisible
        cameraOverlayCloseView.isVisible = closeVisible
        cameraOverlayTimerBtn.isVisible = timerVisible
        cameraOverlaySwitchBtn.isVisible = switchCameraVisible
        cameraOverlayFlashlightBtn.isVisible = flashlightVisible
        cameraOverlayTimeLineRecorderView.visibility = if (recordMode == RecordMode.Video) progressVisibility else View.GONE
        cameraOverlayMasksBtn.isVisible = masksVisible
        cameraOverlayColorEffectsBtn.isVisible = effectsVisible
        cameraOverlaySpeedBtn.isVisible = speedVisible
        cameraOverlayDeleteLastBtn.isVisible = deleteVisible
        cameraOverlayBeautyBtn.isVisible = beautyVisible
        cameraOverlayNextBtn.isVisible = nextVisible
        cameraOverlayTimeIntervalView.visibility = if (supportsMaxDurationSwitcher) timelineVisibility else View.GONE
    }

    fun setLutIntensityEnabled(enabled: Boolean) {
        effectsList.isEnabled = enabled
    }

    fun getMusicIconView(): View = musicBtn

    fun setEffectTitle(title: String?, artist: String?) {
        musicBtn.setDescription(listOfNotNull(title, artist).joinToString(" - ").ifEmpty { context.getString(R.string.cameraMusic) })
    }

    fun setTrackDeleteVisibility(visible: Boolean) {
        cameraOverlayMusicDeleteBtn.isVisible = visible
    }

    fun setCameraFacing(facing: CameraFacing) {
        cameraOverlayFlashlightBtn.isVisible = supportsFlashlight && facing == CameraFacing.BACK
    }

    fun setFlashlightEnabled(enabled: Boolean) = cameraOverlayFlashlightBtn.setActive(enabled)

    fun setMuteMicEnabled(enabled: Boolean) = cameraOverlayMuteMicBtn.setActive(enabled)

    fun setMaskApplied(applied: Boolean) = cameraOverlayMasksBtn.setActive(applied)

    fun setColorEffectApplied(applied: Boolean) = cameraOverlayColorEffectsBtn.setActive(applied)

    fun setSpeed(playbackSpeed: PlaybackSpeed) {
        speed = playbackSpeed
        setRecordingSpeedIcon(playbackSpeed)
    }

    fun setRecordingSpeedIcon(playbackSpeed: PlaybackSpeed) {
        cameraOverlaySpeedBtn.setDescription(context.getString(playbackSpeed.textRes))
    }

    fun setSpeedRecording(enabled: Boolean) {
        supportsSpeedRecording = enabled
        // The thumbs with their gallery buttons.
        findViewById<View>(R.id.cameraOverlayBackgroundMaskGroup).isVisible = enabled
    }

    fun setRecordMode(mode: RecordMode) {
        recordMode = mode
        cameraOverlayTimeLineRecorderView.isVisible = mode == RecordMode.Video
        recordBtn.isSelected = mode == RecordMode.Photo
    }

    fun setRecordButtonEnabled(enabled: Boolean) {
        recordBtn.isEnabled = enabled
    }

    fun setRecordingActive(active: Boolean) {
        recordingActive = active
        recordBtn.setActive(active)
        setAllControlsEnabled(!active)
    }

    fun setAllControlsEnabled(enabled: Boolean) {
        listOf<View>(cameraOverlayBeautyBtn, cameraOverlayColorEffectsBtn, cameraOverlayDeleteLastBtn,
            cameraOverlayFlashlightBtn, cameraOverlayGalleryBtn, cameraOverlayMasksBtn, cameraOverlayMusicDeleteBtn,
            cameraOverlayMuteMicBtn, cameraOverlayNextBtn, cameraOverlayPipBtn, cameraOverlaySpeedBtn,
            cameraOverlaySwitchBtn, cameraOverlayTimerBtn, cameraOverlayTimeIntervalView, musicBtn
        ).forEach { it.isEnabled = enabled }
        if (enabled) cameraOverlayNextBtn.isEnabled = actionCallback?.isNextEnabled() ?: false
    }

    /**
     * Speed has no picker of its own: entering the Speed state moves on to the next speed.
     */
    fun setCameraViewState(state: CameraViewState) {
        cameraViewState = state
        effectsList.isVisible = state is CameraViewState.ColorEffects || state is CameraViewState.Masks
        if (state is CameraViewState.Speed) {
            val speeds = PlaybackSpeed.entries
            speed = speeds[(speeds.indexOf(speed) + 1) % speeds.size]
            setRecordingSpeedIcon(speed)
            actionCallback?.onSpeedSelected(speed)
        }
    }

    fun getCameraViewState(): CameraViewState? = cameraViewState

    fun setEffects(effects: List<CheckableArEffect>, scrollToStart: Boolean) {
        effectsAdapter.submitList(effects) { if (scrollToStart) effectsList.scrollToPosition(0) }
    }

    fun clearEffects() {
        effectsAdapter.clearEffects()
    }

    fun selectEffect(effect: CheckableArEffect) {
        effectsAdapter.submitList(effectsAdapter.currentList.map {
            it.copy(isChecked = it.effect == effect.effect)
        })
    }

    fun clearEffectSelection() {
        effectsAdapter.submitList(effectsAdapter.currentList.map { it.copy(isChecked = false) })
    }

    /**
     * The type of the effects on show: the checked one's, else the first one's, 0 when none.
     */
    fun getEffectTypeId(): Int {
        val effects = effectsAdapter.currentList
        return (effects.firstOrNull { it.isChecked } ?: effects.firstOrNull())?.effect?.typeId ?: 0
    }

    fun hidePopups() {
        effectsList.isVisible = false
        timerAnimation?.cancel()
    }

    fun setBackgroundMaskThumbs(thumbs: List<CheckableThumb>) {
        backgroundMaskContainer.removeAllViews()
        thumbs.forEach { thumb ->
            backgroundMaskContainer.addView(CheckableThumbView(context).apply {
                setResource(thumb)
                setOnClickListener { actionCallback?.onBgEffectSelectedFromGallery(thumb.mediaItem) }
            })
        }
    }

    fun setupBackgroundMaskContainer(isLoading: Boolean) {
        backgroundMaskContainer.isEnabled = !isLoading
        if (!isLoading) actionCallback?.onBgEffectGalleryOpened()
    }

    fun setVideoDuration(durationMs: Long) {
        segments.add(durationMs)
        onSegmentsChanged()
    }

    fun setVideoDurations(durationsMs: List<Long>) {
        segments.clear()
        segments.addAll(durationsMs)
        onSegmentsChanged()
    }

    fun removeLastSegment() {
        segments.removeLastOrNull()
        onSegmentsChanged()
    }

    fun clearTimeline() {
        segments.clear()
        onSegmentsChanged()
    }

    fun onRecordingStarted() {
        recordingAnimation?.start()
        timerUpdate?.start()
    }

    fun onRecordingFinished(durationsMs: List<Long>) {
        recordingAnimation?.cancel()
        timerUpdate?.stop()
        setVideoDurations(durationsMs)
    }

    fun setVideoRecordingProgress(recordedMs: Int) {
        cameraOverlayTimeLineRecorderView.setRecordingProgress(recordedMs.toLong())
        timerUpdate?.update()
    }

    /**
     * The recording stops once no time is left.
     */
    fun getRemainingTimeListener(): (Long) -> Unit = { remainingMs ->
        if (remainingMs <= 0 && recordingActive) actionCallback?.onRecordingCancel()
    }

    fun setRenderFps(fps: Float) {
        renderFps = fps
        updateDebugInfo()
    }

    fun setCameraFps(fps: Float) {
        cameraFps = fps
        updateDebugInfo()
    }

    fun setCameraInfoText(text: String) {
        cameraInfo = text
        updateDebugInfo()
    }

    fun setCaptureInfo(iso: Int, exposureTime: Long) {
        captureInfo = "iso $iso, $exposureTime"
        updateDebugInfo()
    }

    private fun updateDebugInfo() {
        cameraOverlayDebugBtn.setSubtitle("render $renderFps / camera $cameraFps\n$captureInfo\n$cameraInfo")
    }

    private fun updateTimeInterval() {
        val maxMs = cameraOverlayTimeLineRecorderView.actionMode.maxDurationMs
        timeLineDurationFormatter?.let { cameraOverlayTimeIntervalView.text = it.format(maxMs) }
    }

    private fun onSegmentsChanged() {
        cameraOverlayTimeLineRecorderView.setSegments(segments.toList())
        cameraOverlayDeleteLastBtn.isVisible = supportsMultiRecords && segments.isNotEmpty()
        cameraOverlayNextBtn.isEnabled = actionCallback?.isNextEnabled() ?: segments.isNotEmpty()
        val recordedMs = segments.sum()
        durationFormatter?.let { musicBtn.setSubtitle(it.format(recordedMs)) }
    }

    /**
     * Photo mode asks for a picture, video mode for the record button's next step (start, stop or
     * cancel the countdown): the view model decides and its screen state drives the rest.
     */
    private fun onRecordClicked() {
        clickGuard?.setLastClickTime(SystemClock.elapsedRealtime())
        val callback = actionCallback ?: return
        if (recordMode == RecordMode.Photo) callback.onPhotoCapture() else callback.onRecordStart()
    }

    /**
     * The countdown of a timed recording or photo, then [ActionCallback.onCountdownFinished].
     */
    fun startCountdown(entry: TimerEntry) {
        val timer = timerAnimation ?: return
        val timerView = timer.getView(context)
        if (timerView.parent == null) addView(timerView)
        timer.setAnimatorListener(object : AnimatorCallback {
            override fun onAnimationStep(animation: android.animation.Animator) {}
            override fun onAnimationRepeat(animation: android.animation.Animator) {}
            override fun onAnimationCancel(animation: android.animation.Animator) = removeView(timerView)
            override fun onAnimationEnd(animation: android.animation.Animator) {
                removeView(timerView)
                actionCallback?.onCountdownFinished()
            }
        })
        timer.start(entry)
    }

    fun cancelCountdown() {
        timerAnimation?.cancel()
    }
}
