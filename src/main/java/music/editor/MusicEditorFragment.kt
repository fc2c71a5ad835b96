/*
 * Hosts the music editor for a video: it reads the video ranges and serialized music effects from
 * its arguments, attaches the player to its surface and wires the timeline, playback controls,
 * voice recording button and action buttons to the shared MusicEditorViewModel. The view model
 * drives the UI back through LiveData and a thumbnail flow observed in observeData, whose view
 * states switch the screen between music editing, voice recording, the recorded take and the
 * volume sheets. Setup must run in order: the back callback is added in onAttach, the fragment is
 * handed to the view model in onCreate, and onViewCreated attaches the player, loads the effects
 * and captures the volumes before the timeline is set up and observed. onDestroyView releases the
 * surface and player and empties the id-to-view cache that every view lookup here goes through.
 */
package music.editor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.timeline2.TimelineAction as MusicEditorAction
import app.ui.BaseInsetsFragment
import app.ui.RequestResultListener as OnMusicTrackHandler
import app.ui.ContentPicker
import app.editor3.ConfirmationDialogType
import app.editor3.TimedEffectRenderer as TimelineViewProvider
import app.model.TimelineEffect
import files.ToastUtils
import extensions.asObservable
import extensions.observeValue
import files.onClick
import app.ui2.getErrorMessage
import app.camera.TimerView as TimerAnimationProvider
import app.draft2.TrackCheckResult
import app.draft2.TrackData
import app.player.PlayerError
import state.MusicEditorMessage as MusicEditorError
import common.TimelineMessage
import app.music.MusicEditorEvent
import app.timeline.SelectionMode
import app.timeline.DragMode as TimelineClickAction
import app.session.Session as EditorError
import app.timeline2.TimelineAction
import app.actions.BaseAction
import app.editor5.ActionButtonAdapter
import app.ui.R
import app.media.toFraction
import app.media.toPercent
import app.video.VideoRangeList
import app.video.VideoRecordRange
import app.picker.ui.AdvancedAudioVolumeBottomSheet
import com.fenriro.android.sdk.ve.timeline.music.widget.VoiceRecordingButton
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.qualifier.named
import java.lang.ref.WeakReference
import app.json.FenneNorJsonMapper
import app.json.MusicEffectParamsMapper
import music.MusicEditorParams
import org.json.JSONArray

/**
 * Besides being the screen, it receives picked tracks through onRequestResult and callbacks from
 * both volume sheets; every volume-sheet callback that closes a sheet sets the view state back to
 * EDIT_MUSIC.
 */
class MusicEditorFragment : BaseInsetsFragment(),
    OnMusicTrackHandler,
    VolumeBottomSheet.Callback,
    AdvancedAudioVolumeBottomSheet.AdvancedAudioVolumeCallback {

    companion object {
        /**
         * Argument keys: the ranges are stored as a Parcelable, and the effects are stored as a
         * JSON string that onViewCreated parses back.
         */
        private const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"
        private const val EXTRA_MUSIC_EFFECTS = "EXTRA_MUSIC_EFFECTS"

        // The session's music effects travel as their session JSON.
        fun newInstance(params: MusicEditorParams) = MusicEditorFragment().apply {
            // Each effect becomes one element of a JSON array string; an empty effect list gives
            // "[]", which is also the default used when reading the argument back.
            val effects = JSONArray(params.musicEffects.map { FenneNorJsonMapper.MusicEffectSerializer.toJson(it) }).toString()
            arguments = bundleOf(EXTRA_VIDEO_RANGES to params.videoRanges, EXTRA_MUSIC_EFFECTS to effects)
        }
    }

    // Views found by id, kept until the view cache is cleared
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * The layout that holds every id looked up through requireNotNullView.
     */
    override val layoutId: Int = R.layout.fragment_music_editor

    /**
     * Obtained through Koin's sharedViewModel, so the instance is scoped to the host activity
     * rather than to this fragment.
     */
    private val viewModel: MusicEditorViewModel by sharedViewModel()

    /**
     * Read on first use and cached; it throws if the ranges argument is missing, so the fragment
     * must be created through newInstance.
     */
    private val videoRanges: VideoRangeList by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Playback is reset before the fragment pops itself off the back stack; every path that closes
     * the editor goes through here.
     */
    private fun closeEditor() {
        viewModel.resetPlayback()
        parentFragmentManager.popBackStack()
    }

    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires
     * registration before the fragment is created; the result goes to onRecordPermissionResult.
     */
    private val recordPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ::onRecordPermissionResult)

    private val playbackCallback = object : PlaybackControllerView.PlaybackCallback {
        // The recording container's visibility tells which mode is active, because only
        // showVoiceRecordingState shows it and showIdleState hides it. While recording, Done
        // returns to music editing; otherwise it saves the changes and closes.
        override fun onDone() {
            val isRecording =
                requireNotNullView<FrameLayout>(R.id.timelineEffectEditorVoiceRecordingContainer).isVisible
            if (isRecording) {
                viewModel.showEditMusic()
            } else {
                viewModel.saveChanges()
                closeEditor()
            }
        }

        override fun onPlay() {
            viewModel.togglePlayState()
        }

        // Cancel takes the same route as the system back button, ending in the closeEvent
        // observer.
        override fun cancel() {
            viewModel.onBackPressed()
        }
    }

    /**
     * The recording button's a starts and b stops recording in the view model.
     */
    private val voiceRecordingCallback = object : VoiceRecordingButton.a_2 {
        override fun a() {
            viewModel.startVoiceRecording()
        }

        override fun b() {
            viewModel.stopVoiceRecording()
        }
    }

    /**
     * Adding an effect or a track only goes ahead when validateSession passes. A voice recording
     * first needs RECORD_AUDIO: without it, a permission request is launched and
     * onRecordPermissionResult prepares the recording only if the permission is granted. Edit and
     * Effects open their bottom sheets, Delete removes the selected effect, Volume sets
     * EDIT_VIDEO_VOLUME, which the viewState observer turns into a volume sheet, and any other
     * action is ignored.
     */
    private val actionHandler: (BaseAction) -> Unit = { action ->
        if (action is MusicEditorAction.AddEffect || action is MusicEditorAction.AddTrack) {
            if (viewModel.validateSession()) handleAction(action)
        } else if (action is MusicEditorAction.AddVoiceRecording) {
            val context = requireContext()
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                viewModel.prepareVoiceRecording()
            }
        } else
            when (action) {
                is MusicEditorAction.Edit -> TrackEditBottomSheet.newInstance()
                    .show(childFragmentManager, "EditTrackBottomSheet")

                is MusicEditorAction.Effects -> MusicEffectEditorFragment.newInstance()
                    .show(childFragmentManager, "EditEqualizerEffectsBottomSheet")

                is MusicEditorAction.Delete -> viewModel.removeSelectedEffect()
                is MusicEditorAction.Volume -> viewModel.setViewState(MusicEditorViewModel.ViewState.EDIT_VIDEO_VOLUME)
                else -> Unit
            }
    }

    /**
     * Starts with no buttons; setEffectsEnabled fills it and rebuilds it each time the play state
     * changes.
     */
    private val timelineAdapter = ActionButtonAdapter(emptyList(), actionHandler)


    /**
     * Configures the recording button and the timeline, then installs the callbacks. It ends by
     * loading the buttons for the paused state before the view model sets up its timeline.
     */
    private fun setupTimeline() {
        // A lazily injected local; the named qualifier picks the provider, which is resolved when
        // the next statement reads it.
        val timerAnimationProvider: TimerAnimationProvider by inject(
            qualifier = named("voiceRecordTimerAnimationProvider")
        )
        requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn)
            .setTimerAnimationProvider(timerAnimationProvider)

        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setRangesAndTransitions(
            videoRanges.ranges
        )

        // The timeline reports seeks, selection, drops and thumbnail needs through this callback,
        // and each answer comes from the view model.
        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).actionCallback =
            object : TimelineContainerView.ActionCallback {
                override fun isInterceptingTouch(): Boolean = false

                override fun formatDuration(durationMs: Long): String =
                    viewModel.timelineDurationFormatter.format(durationMs)

                override val aspectRatio: Float
                    get() = viewModel.getAspectRatio()

                // Cast without a check: a timeline effect that is not an EditorMusicEffect throws
                // here, unlike onEffectSelected below, which passes null for other types. A move
                // the timeline refuses gives null.
                override fun onEffectDragged(effect: TimelineEffect): TimelineEffect? =
                    (effect as EditorMusicEffect).takeIf { viewModel.updateEffect(it) }

                override val effectDurationMs: Long
                    get() = viewModel.videoDurationMs

                // Dragging is switched off through this property and the no-argument
                // canMoveEffect, while the overload taking an effect answers true.
                override val isEffectDragEnabled: Boolean
                    get() = false

                // Thumbnails are requested for all ranges; the results come back through
                // getThumbMetaLive and thumbsSharedFlow in observeData.
                override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) {
                    viewModel.requestThumbs(thumbParams, videoRanges.ranges)
                }

                // Unchecked cast: dropping anything that is not an EditorMusicEffect throws.
                override fun onEffectDropped(effect: TimelineEffect) {
                    viewModel.removeEffect(effect as EditorMusicEffect)
                }

                override fun canMoveEffect(): Boolean = false

                override fun onEffectSelected(effect: TimelineEffect?) {
                    viewModel.onEffectSelected(effect as? EditorMusicEffect)
                }

                // The Long position is narrowed with toInt before it reaches the view model.
                override fun onPositionSeeked(
                    value: Long,
                    fromUser: Boolean,
                    isDragging: Boolean
                ) = viewModel.setVideoPosition(value.toInt(), fromUser, isDragging)

                // Starting a drag on the timeline pauses playback.
                override fun onDragStarted(action: TimelineClickAction) {
                    viewModel.setPlayState(false)
                }

                override fun onEffectDragStateChanged(dragging: Boolean) {}

                override fun canMoveEffect(effect: TimelineEffect) = true

                override fun onRangeLifted(range: VideoRecordRange?) {}
            }

        val timelineViewProvider: TimelineViewProvider by inject(
            named("musicEffectTimelineViewProvider")
        )
        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .setTimelineViewProvider(timelineViewProvider)

        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .setTimelineCount(viewModel.timelineCount)

        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .setSupportsGallery(false)

        // The label shows the summed duration of all ranges; ranges of 3000 ms and 4500 ms give
        // 7500 ms.
        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .setDurationLabel(videoRanges.ranges.sumOf { it.durationMs })

        requireNotNullView<PlaybackControllerView>(R.id.playbackView).callback = playbackCallback
        requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).callback =
            voiceRecordingCallback
        // Undo brings the recording button back, since showRecordingState hid it, and asks the
        // view model for a retake.
        requireNotNullView<TextView>(R.id.voiceRecordingControllerUndoButton).onClick {
            requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).isVisible = true
            viewModel.retakeVoiceRecording()
        }

        requireNotNullView<RecyclerView>(R.id.actionButtonsRecycler).adapter = timelineAdapter

        // No playing value has been observed yet, so the buttons start in their not-playing form.
        setEffectsEnabled(false)
        viewModel.setupTimeline()
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it stops with the view. One-shot events
     * are read through getContentIfNotHandled, so an event already handled is skipped when a new
     * view observes it again.
     */
    private fun observeData() = viewModel.run {
        // The play button state and the whole set of action buttons follow each playing value.
        getPlayingLive().asObservable().observeValue(viewLifecycleOwner) { isPlaying ->
            requireNotNullView<PlaybackControllerView>(R.id.playbackView).setPlayActivated(isPlaying)
            setEffectsEnabled(isPlaying)
        }

        // The when has no else branch, so these three cases are every PlayerError; Playback and
        // Source share one message.
        getPlaybackErrorLive().asObservable().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let { error ->
                val message = when (error) {
                    is PlayerError.Internal -> getString(R.string.bb_err_player_internal)
                    is PlayerError.Playback -> getString(R.string.bb_error_playback)
                    is PlayerError.Source -> getString(R.string.bb_error_playback)
                }
                ToastUtils.show(
                    requireNotNullView<CoordinatorLayout>(R.id.effectEditorParentView),
                    message,
                    0
                )
            }
        }

        // Each view state maps to one UI method. The volume sheets' callbacks set EDIT_MUSIC
        // again, which restores the idle layout.
        viewState.asObservable().observeValue(viewLifecycleOwner) { state ->
            when (state) {
                MusicEditorViewModel.ViewState.EDIT_MUSIC -> showIdleState()
                MusicEditorViewModel.ViewState.START_VOICE_RECORDING -> showVoiceRecordingState()
                MusicEditorViewModel.ViewState.STOP_VOICE_RECORDING -> showRecordingState()
                MusicEditorViewModel.ViewState.EDIT_VIDEO_VOLUME -> showVolumeBottomSheet()
            }
        }

        getPositionLive().asObservable().observeValue(viewLifecycleOwner) { position ->
            requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                .setPlayerPosition(position.toLong())
        }

        // A null thumbnail meta value is ignored.
        getThumbMetaLive().asObservable().observeValue(viewLifecycleOwner) { thumbs ->
            thumbs?.let {
                requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setThumbsMeta(thumbs)
            }
        }

        // Tied to the view lifecycle's scope; collection is suspended while the view is below
        // STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Thumbnails from the flow reach the timeline only while the view is at least STARTED.
            thumbsSharedFlow.collect { thumbs ->
                requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setThumbs(thumbs)
            }
        }

        // When the view model reports unsaved changes, closing needs confirmation in the reset
        // dialog; otherwise the editor closes at once.
        closeEvent.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                when {
                    viewModel.hasChanges() -> showResetEffectsDialog()
                    else -> closeEditor()
                }
            }
        }

        // The recording button receives the start flag, and the event's time marks the start or
        // the end of the single recorded range on the timeline.
        recordingEvents.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let { state ->
                requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn)
                    .i(state.isStart)
                if (state.isStart) requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setSingleStart(state.time) else requireNotNullView<TimelineContainerView>(
                    R.id.timelineEffectEditorVideoTimelineView
                )
                    .setSingleEnd(state.time)
            }
        }

        // The Edit button is shown only while at least one effect exists, so an empty list hides
        // it.
        getEffectsLive().asObservable().observeValue(viewLifecycleOwner) { effects ->
            requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setEffectsInfo2(effects)

            val isEditActionEnabled = effects.isNotEmpty()
            timelineAdapter.setEditActionVisible(isEditActionEnabled)
        }

        // Visibility comes from the effect list and enablement from the selection: Edit is enabled
        // only when the view model lists an Edit action for the selected effect.
        getSelectedEffectLive().observe(viewLifecycleOwner) { selectedEffect ->
            requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                .setSelectedEffect(selectedEffect)

            val isEditActionEnabled = viewModel.getActionsFor(selectedEffect).any { it is TimelineAction.Edit }
            timelineAdapter.setEditActionEnabled(isEditActionEnabled)
        }

        getErrorLive().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let { editorError ->
                showErrorMessage(error = editorError)
            }
        }

        // The label shows the original video volume as a percentage, using toPercent, the
        // counterpart of the toFraction used when the volume is set.
        originalVolume.asObservable().observeValue(viewLifecycleOwner) { volume ->
            val volumeText = getString(R.string.edit_video_volume_percent, volume.toPercent())
            requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                .setVideoVolumeString(volumeText)
        }
    }

    /**
     * Pauses playback, then asks the view model for a picker request. Content already in hand is
     * handled at once, a request that needs UI is run by the view model with a weak reference to
     * this fragment, and a null request is only logged. Every track then ends up in
     * onRequestResult.
     */
    private fun handleAction(action: TimelineAction) {
        viewModel.setPlayState(
            false
        )
        when (val state = viewModel.createTrackPickerRequest(requireContext(), action)) {
            is ContentPicker.PickerState.Content -> onRequestResult(state.content)
            is ContentPicker.PickerState.RequestUi -> {
                viewModel.handleTrackPickerResult(WeakReference(this), state.intent) { track ->
                    onRequestResult(
                        track
                    )
                }
            }
            null -> Log.w("MusicEditorFragment", "Unhandled state - null")
        }
    }

    /**
     * Restores what the other states hid: playback controls, action buttons and clicks, timeline
     * touch and multi-selection. It also hides the undo button and the recording container, so
     * Done saves and closes again.
     */
    private fun showIdleState() {
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).isVisible = true
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).setPlayVisible(true)
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).setButtonsVisible(true)
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).animate().alpha(1f)

        requireNotNullView<TextView>(R.id.voiceRecordingControllerUndoButton).isVisible = false

        requireNotNullView<FrameLayout>(R.id.timelineEffectEditorActionButtonsContainer).isVisible = true
        requireNotNullView<RecyclerView>(R.id.actionButtonsRecycler).animate().alpha(1f)
        timelineAdapter.setClickEnabled(true)

        requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).f()
        requireNotNullView<FrameLayout>(R.id.timelineEffectEditorVoiceRecordingContainer).isVisible = false

        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setEnabledTouch(true)
        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).animate().alpha(1f)
        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).mode = SelectionMode.MULTI
    }

    /**
     * Reached once recording stops: the record button gives way to undo, and timeline touch stays
     * off. The recording container stays visible, so Done returns to music editing.
     */
    private fun showRecordingState() {
        requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).isVisible = false
        requireNotNullView<TextView>(R.id.voiceRecordingControllerUndoButton).isVisible = true

        requireNotNullView<PlaybackControllerView>(R.id.playbackView).setCancelVisible(true)
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).setPlayVisible(true)

        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setEnabledTouch(false)
    }

    /**
     * The advanced sheet is used when an additional volume is available; otherwise the simple
     * sheet gets only the original volume. Both use the same tag.
     */
    private fun showVolumeBottomSheet() {
        val args = viewModel.pipVolumeState
        val sheet = if (args.additionalAvailable) {
            AdvancedAudioVolumeBottomSheet.create(params = args)
        } else {
            VolumeBottomSheet.newInstance(
                volume = args.originalVolume,
                available = args.originalAvailable,
            )
        }
        sheet.show(childFragmentManager, "EditVolumeBottomSheet")
    }

    /**
     * Only Done is left on the playback bar and the action buttons are hidden. Showing the
     * recording container here is what makes playbackCallback.onDone take its recording branch.
     * The timeline ignores touch and switches to single selection.
     */
    private fun showVoiceRecordingState() {
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).setPlayVisible(false)
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).setCancelVisible(false)
        requireNotNullView<PlaybackControllerView>(R.id.playbackView).setDoneVisible(true)

        requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).isVisible = true
        requireNotNullView<FrameLayout>(R.id.timelineEffectEditorActionButtonsContainer).isVisible = false

        requireNotNullView<TextView>(R.id.voiceRecordingControllerUndoButton).isVisible = false
        requireNotNullView<FrameLayout>(R.id.timelineEffectEditorVoiceRecordingContainer).isVisible = true

        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setEnabledTouch(false)
        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).startSingleAnimation()
        requireNotNullView<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).mode = SelectionMode.SINGLE
    }

    /**
     * Simple-sheet callbacks: tracking goes to the same handler as onTrackingChanged2, and the
     * volume is converted with toFraction.
     */
    override fun onTrackingChanged(isTracking: Boolean) {
        viewModel.handleVolumeChanges(isTracking)
    }

    override fun onVolumeChanged(volume: Int) {
        viewModel.setOriginalVolume(volume.toFraction())
    }

    /**
     * A denial does nothing; the user can tap the action again to be asked again.
     */
    private fun onRecordPermissionResult(isGranted: Boolean) {
        if (isGranted) viewModel.prepareVoiceRecording()
    }

    /**
     * Only confirming discards the changes and closes; dismissing the dialog leaves the editor
     * open.
     */
    private fun showResetEffectsDialog() {
        viewModel.confirmationDialogProvider
            .show(
                context = WeakReference(requireContext()),
                fragmentManager = childFragmentManager,
                frameSpec = ConfirmationDialogType.RESET_EFFECTS,
                onConfirmListener = {
                    viewModel.discardChanges()
                    closeEditor()
                }
            )
    }

    /**
     * NotEnoughSpace and NoFreeTimeline share one message. The too-short message converts
     * milliseconds to seconds, so 1500 becomes 1.5. Any other error maps to an empty string.
     */
    private fun showErrorMessage(error: EditorError) {
        val message = when (error) {
            TimelineMessage.NotEnoughSpace -> getString(R.string.bb_err_edit_no_free_space)
            TimelineMessage.NoFreeTimeline -> getString(R.string.bb_err_edit_no_free_space)
            MusicEditorError.NotEnoughTimeForRecording -> getString(
                R.string.bb_err_edit_too_short,
                viewModel.musicEditorConfig.minVoiceRecordingMs / 1000f
            )
            MusicEditorEvent.NativeLibsError -> getString(R.string.bb_err_decoder_busy)
            MusicEditorError.TracksLimitReached -> getString(R.string.bb_err_effects_limit, viewModel.musicEditorConfig.maxTracks)
            MusicEditorError.RecordingError -> getString(R.string.bb_err_audio_is_not_supported)
            MusicEditorError.FileDeletionError -> getString(R.string.bb_err_something_went_wrong)
            else -> ""
        }

        ToastUtils.show(requireNotNullView<CoordinatorLayout>(R.id.effectEditorParentView), message, 0)
    }

    /**
     * The view model builds the button list for the given play state, and it replaces the
     * adapter's buttons wholesale.
     */
    private fun setEffectsEnabled(isEnabled: Boolean) {
        val actions = viewModel.getActionItems(isEnabled)
        timelineAdapter.setButtons(actions)
    }

    /**
     * Advanced-sheet apply: the previous volumes are handed back to the view model before
     * returning to music editing.
     */
    override fun onApply(
        previousOriginalVolume: Int?,
        previousAdditionalVolume: Int?,
    ) {
        viewModel.restoreVolumes(previousOriginalVolume, previousAdditionalVolume)
        viewModel.setViewState(MusicEditorViewModel.ViewState.EDIT_MUSIC)
    }

    /**
     * A null value closes the sheet without changing the volume.
     */
    override fun onCloseClicked(value: Int?) {
        value?.let { viewModel.setOriginalVolume(it.toFraction()) }
        viewModel.setViewState(MusicEditorViewModel.ViewState.EDIT_MUSIC)
    }

    override fun onDone() {
        Log.d("MusicEditorFragment", "onAdvancedVolumeApply")
        viewModel.setViewState(MusicEditorViewModel.ViewState.EDIT_MUSIC)
    }

    override fun onOriginalVolumeChanged(initialVideoVolume: Int) {
        viewModel.setOriginalVolume(initialVideoVolume.toFraction())
    }

    override fun onAdditionalVolumeChanged(volume: Int) {
        viewModel.setAdditionalVolume(volume.toFraction())
    }

    override fun onTrackingChanged2(isTracking: Boolean) {
        viewModel.handleVolumeChanges(isTracking)
    }

    override fun onDoneClicked() {
        viewModel.setViewState(MusicEditorViewModel.ViewState.EDIT_MUSIC)
    }

    /**
     * A null track, for example from a picker that returned nothing, is dropped.
     */
    override fun onRequestResult(track: TrackData?) {
        track ?: return
        // The track is checked against the shortest track the editor takes; only an ACCEPTABLE
        // result adds the track.
        val checkResult = viewModel.trackDataValidator.validate(
            track.localUri,
            viewModel.musicEditorConfig.minAudioDurationMs
        )
        if (checkResult != TrackCheckResult.ACCEPTABLE) {
            // A rejected track shows a message only when the check result supplies one.
            checkResult.getErrorMessage(requireContext())?.let { message ->
                ToastUtils.show(
                    requireNotNullView<CoordinatorLayout>(R.id.effectEditorParentView),
                    message,
                    0
                )
            }
        } else {
            applyEffect(track)
        }
    }

    private fun applyEffect(trackData: TrackData) {
        viewModel.addTrack(trackData)
    }

    /**
     * Enabled from the start, so it takes every back press while the fragment is registered, using
     * the same path as the playback cancel button.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            viewModel.onBackPressed()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with the fragment as lifecycle owner, so it is active only while the fragment
        // is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model gets only a WeakReference, so its hold does not keep the fragment
        // reachable.
        viewModel.attachFragment(WeakReference(this))
    }

    /**
     * Releases the surface and the player, then empties the cache so a later view does not get
     * views left over from this one.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        with(requireNotNullView<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder) {
            viewModel.releaseSurface()
        }
        viewModel.releasePlayer()
        clearViewCache()
    }

    /**
     * The player is attached to the surface with the ranges before the effects are loaded and the
     * volumes captured. The timeline and observers are set up last, so they see that state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireNotNullView<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder) {
            viewModel.attachPlayer(this, videoRanges.ranges.toList())
        }
        // A missing effects argument falls back to "[]", an empty list.
        val effects = JSONArray(requireArguments().getString(EXTRA_MUSIC_EFFECTS, "[]"))
        viewModel.setInitialEffects(MusicEffectParamsMapper.toEffects(requireContext(), FenneNorJsonMapper.MusicEffectSerializer.listFromJson(effects)))
        viewModel.captureVolumes()

        setupTimeline()
        observeData()
    }

    override fun onPause() {
        super.onPause()
        requireNotNullView<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).e()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the foreground always pauses playback.
        viewModel.setPlayState(false)
    }

    override val viewsFlow: Sequence<View>
        get() {
        return sequenceOf(requireNotNullView<ConstraintLayout>(R.id.music_container))
    }

    /**
     * A hit is served from the cache; on a miss the view is searched and stored only if found. It
     * returns null when there is no view or no match, and misses are never cached, so they are
     * looked up again next time.
     */
    fun findCachedViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    /**
     * The found view is cast to whatever type the caller names, without a check here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> requireNotNullView(id: Int): T = findCachedViewById(id) as T

    override fun clearViewCache() {
        viewCache.clear()
    }
}
