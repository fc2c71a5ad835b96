/*
 * Hosts a video trimming screen and wires its widgets to VideoTrimmerViewModel. User actions from
 * the single-clip trimmer, the multi-range timeline and four RecyclerView lists go to the view
 * model. The view model's LiveData and flows come back to redraw those widgets and switch panels
 * by mode. Finished exports, cancels and range changes go out through ActionCallback, and picked
 * media goes out through ImportListener; both are resolved from the parent fragment or host in
 * onAttach. Setup order matters: onAttach resolves the hosts and registers back handling;
 * onViewCreated loads ranges, configures views, binds the surface, then observes. onDestroyView
 * releases the player and drops the binding.
 */
package app.picker.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.marginBottom
import androidx.core.view.marginEnd
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import app.editor3.ConfirmationDialogType
import app.editor3.EditTool
import app.editor4.TrimmerResultObserver
import app.effects.media.GalleryMode
import app.effects.media.ImageLoader
import app.picker.ui.VideoTrimmerViewModel.ActionError
import app.picker.ui.VideoTrimmerViewModel.TrimmerMode
import app.timeline.DragMode
import app.timeline.SelectionMode
import app.ui.BaseInsetsFragment
import app.ui.ContentPicker
import app.ui.LoadingListener
import app.ui.RetryListener
import app.video.VideoRangeList
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import databinding.FragmentVideoTrimmerBinding
import files.hasPermissions
import androidx.lifecycle.asLiveData as observeAsLiveData
import files.onClick
import files.requiredPermissions
import files.resolveIcon
import files.setActive
import files.setShown
import files.showSnackbar
import files.showSnackbarRes
import app.media.toFraction
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.player.PlayerError
import res.R.bool as DraftBools
import res.R.id as DraftIds
import res.R.layout as DraftLayouts
import res.R.string as ShareStrings
import app.draft2.ImportListener
import app.draft2.TrackData
import app.ui2.TimeUtils
import app.ui2.runWhenFragmentAtLeast
import app.transitions.TransitionData
import util.ResourceUtils
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Implements LoadingListener so a loading signal can open the media picker, and the volume sheet
 * callback so slider changes reach the view model.
 */
class VideoTrimmerFragment :
    BaseInsetsFragment(),
    LoadingListener,
    AdvancedAudioVolumeBottomSheet.AdvancedAudioVolumeCallback {

    private val viewModel: VideoTrimmerViewModel by viewModel()

    /**
     * Argument-backed values are read lazily on first use; requireArguments throws if the fragment
     * was created without a bundle, so always build it through newInstance.
     */
    private val trackData: TrackData? by lazy(NONE) {
        requireArguments().getParcelable(EXTRA_TRACK_DATA)
    }

    /**
     * A missing key defaults to true, which leaves gallery support controlled only by the editor
     * config in setupTrimmerViews.
     */
    private val recordingWithoutMask: Boolean by lazy(NONE) {
        requireArguments().getBoolean(ENABLE_RECORDING_WITHOUT_MASK, true)
    }

    private val aspectSettings: AspectSettings? by lazy(NONE) {
        requireArguments().getParcelable(EXTRA_ASPECT_SETTINGS)
    }

    /**
     * Valid only between onCreateView and the end of onDestroyView; any access outside that window
     * throws instead of returning null.
     */
    private val binding
        get() = this._binding ?: throw IllegalArgumentException("Required value was null.")
    private var _binding: FragmentVideoTrimmerBinding? = null

    /**
     * Playback is paused before the aspect is applied, so the preview does not keep playing while
     * the frame changes.
     */
    private val aspectsAdapter = AspectSettingsAdapter { viewModel.pausePlayback(); viewModel.applyAspect(it) }
    private val transitionsAdapter = TransitionAdapter { viewModel.applyTransitionProvider(it) }
    /**
     * The volume tool opens a bottom sheet seeded with the current volume snapshot; every other
     * tool is handed to the view model as a selection.
     */
    private val actionButtonsAdapter = ActionAdapter {
        if (it == EditTool.ADJUST_VOLUME) {
            val volume = viewModel.volumeSnapshot
            showAudioVolumeDialog(volume)
        } else viewModel.selectEditTool(it)
    }

    /**
     * Created enabled. When handleBackPressed declines the press, the callback disables itself
     * before re-dispatching, otherwise the dispatcher would route the same press straight back
     * here.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if(!handleBackPressed()) {
                this.isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Returns true when the press was consumed. The checks run in priority order: a mode revert
     * wins, then the single-video reset prompt, then the reset-all prompt. Only when none applies
     * is the editor state torn down and false returned.
     */
    fun handleBackPressed(): Boolean {
        return if (viewModel.revertMode()) {
            true
        } else {
            if (viewModel.isSingleVideoMode) {
                val fragmentManager = activity?.supportFragmentManager
                // The single-video prompt appears only when the activity back stack holds exactly
                // two entries; with any other count the general change check below decides.
                if (fragmentManager?.backStackEntryCount == 2) {
                    showResetDialog(ConfirmationDialogType.RESET_SINGLE_VIDEO)
                    return true
                }
            }
            if (viewModel.hasChanges()) {
                showResetDialog(ConfirmationDialogType.RESET_ALL)
                true
            } else {
                // The observer is detached before marking and stopping, so the export result is
                // not acted on while the screen is being left.
                viewModel.operationResultsLive.removeObserver(progressCallback)
                viewModel.operationResultsLive.value?.markHandled()
                viewModel.stopTrimming(true)
                viewModel.resetEditorState()
                false
            }
        }
    }

    /**
     * Moves the time label above the thumb being dragged. Mode 1 tracks the range start, mode 2
     * the range end, and any other mode hides the label.
     */
    private fun updateSingleTrimmerPosition(range: Range<Long>) {
        val mode = binding.singleTrimmerView.getMode()
        val position = when (mode) {
            1 -> range.lower
            2 -> range.upper
            else -> null
        }
        position?.let { pos ->
            val activeRecord = viewModel.activeRecord
                ?: return
            with(binding) {
                // Scales the position into pixels and offsets it by the image area start and end
                // margin. For example, pos 2000 of 10000 ms over a 500 px area, margin 16 and
                // start 24 gives 0.2*500+16+24 = 140 px.
                val trimmerPosition =
                    pos.toFloat() / activeRecord.durationMs * singleTrimmerView.getImageAreaWidth() +
                            singleTrimmerView.marginEnd +
                            singleTrimmerView.getImageAreaStart()

                with(singleTrimmerCurrentTimeView) {
                    // Centres the label horizontally on the thumb: a 60 px wide label at 140 gets
                    // x = 110.
                    x = trimmerPosition - width / 2
                    y = singleTrimmerView.y - marginBottom
                    text = viewModel.timelineDurationFormatter.format(pos)
                }
            }
        }
        binding.singleTrimmerCurrentTimeView.isVisible = position != null
    }

    /**
     * Bridges the single-clip trimmer widget to the view model; every range change also
     * repositions the floating time label.
     */
    private val trimmerCallback = object : TrimmerView.ActionCallback {
        override fun onThumbParamsChanged(thumbParams: TrimmerView.ThumbParams) {
            viewModel.updateTrimmerThumbParams(thumbParams)
        }

        // Fires during the drag and again at its end; isFinished is passed through so the view
        // model can tell intermediate updates from the final one.
        override fun onTrimRangeChanged(range: Range<Long>, duration: Long, finished: Boolean) {
            updateSingleTrimmerPosition(range)
            viewModel.updateEditedRange(
                range = range,
                trimDuration = duration,
                isTrimmer = true,
                isFinished = finished
            )
        }
    }

    /**
     * Answers the timeline widget's queries from live view-model state on each access, and
     * forwards its gestures as range, transition and seek commands.
     */
    private val timelineCallback = object : TimelineContainerView.ActionCallback {
        override val totalDurationMs: Long
            get() = viewModel.editorConfig.totalDuration
        override val aspectRatio: Float
            get() = viewModel.currentAspectRatio
        override fun isInterceptingTouch(): Boolean = true

        override fun formatDuration(durationMs: Long) =
            viewModel.timelineDurationFormatter.format(durationMs)

        override fun onRangeClick(range: VideoRecordRange) =
            viewModel.selectRange(range)

        override fun onRangeDragEnd(range: VideoRecordRange) =
            viewModel.moveRange(range)

        override fun onRangeLifted(range: VideoRecordRange?) =
            viewModel.removeRange(range)

        override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) =
            viewModel.updateTimelineThumbParams(thumbParams)

        // Invalid transitions are not dropped; instead a snackbar shows, with 500 ms converted by
        // longMillisToSeconds filling the message argument.
        override fun onTransitionClick(data: TransitionData) {
            if (data.isValid) {
                viewModel.dropTransition(data)
            } else {
                showSnackbar(
                    view = binding.trimmerParentView,
                    text = getString(
                        ShareStrings.transitionTooShort,
                        TimeUtils.longMillisToSeconds(500L)
                    )
                )
            }
        }

        // A null canAddVideo value counts as false. When adding is allowed, playback pauses and
        // the picker opens only if all required permissions are held; otherwise the host's onRetry
        // is asked to handle it.
        override fun onAddVideoClicked() {
            if (viewModel.canAddVideoLive.value == true) {
                viewModel.pausePlayback()
                val activity = requireActivity()
                val permissions = requiredPermissions()
                if (hasPermissions(activity, permissions)) {
                    openMediaPicker()
                } else actionCallback?.onRetry()
            } else {
                // With no context attached the message falls back to an empty string rather than
                // throwing.
                val message = context?.getString(
                    ShareStrings.maxVideoDurationExceeded,
                    viewModel.editorConfig.maxDurationSec
                ).orEmpty()
                showSnackbar(
                    view = binding.trimmerParentView,
                    text = message
                )
            }
        }

        override fun onMsPerPixelChanged(msPerPixel: Long) =
            viewModel.setSnapTolerance(msPerPixel)

        // Seeks are forwarded only in preview mode; the second argument is the inverse of isBusy.
        override fun onPositionSeeked(position: Long, userTouch: Boolean, isBusy: Boolean) {
            if (viewModel.isPreviewMode) {
                viewModel.seekToTime(position, !isBusy)
            }
        }

        override fun onDragStarted(action: DragMode) =
            viewModel.onDurationLimitReached()
    }

    /**
     * Lazy because it needs requireContext and the view model's duration limits, which are only
     * usable after attach. The same instance must be passed to both observe and removeObserver,
     * since LiveData matches observers by identity.
     */
    private val progressCallback: TrimmerResultObserver by lazy(NONE) {
        object : TrimmerResultObserver(
            requireContext(),
            viewModel.durationLimits.minDurationMs,
            viewModel.durationLimits.maxDurationMs
        ) {
            /**
             * Shows the wait overlay; onFailure hides it again.
             */
            override fun onSuccess() {
                binding.trimmerWaitDialog.isVisible = true
            }

            /**
             * Hands the exported ranges and track data to the host; nothing happens if no
             * ActionCallback was found in onAttach.
             */
            override fun onProgress(result: VideoTrimmerViewModel.ExportResult.Success) {
                actionCallback?.onTrimCompleted(
                    ranges = result.videoRecordRanges,
                    trackData = result.trackData
                )
            }

            override fun onFailure(exception: TrimmerResultObserver.Failure) {
                binding.trimmerWaitDialog.isGone = true
                // A failure with a null message hides the overlay without showing a snackbar.
                exception.message?.let { errorMessage ->
                    showSnackbar(
                        view = binding.trimmerParentView,
                        text = errorMessage
                    )
                }
            }
        }
    }
    /**
     * Readable from outside but assigned only in onAttach and cleared in onDetach; every call site
     * uses a null-safe call.
     */
    var actionCallback: ActionCallback? = null
        private set
    private var galleryHandler: ImportListener? = null
    /**
     * Resource flag that gates the play button, set once during view setup.
     */
    private var playEnabled = false
    /**
     * Resolved on first access with this fragment as the injection parameter.
     */
    private val playerEngine: ImageLoader by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED) { parametersOf(this) }
    /**
     * Lazy so that playerEngine and the formatter are first touched when the thumbs list is wired
     * in setupTrimmerViews, after the view model exists. A click confirms the mode whenever
     * selectAspectIndex returns false for that position.
     */
    private val rangesAdapter: ThumbnailAdapter by lazy(NONE) {
        ThumbnailAdapter(playerEngine, viewModel.timelineDurationFormatter) { position ->
            if (!viewModel.selectAspectIndex(position)) viewModel.confirmMode()
        }
    }
    /**
     * Drag-to-reorder support for the thumbs list: moves swap ranges in the view model, and
     * starting or ending a drag selects the dragged item.
     */
    private val reorderCallback = object : ActionTouchCallback.ActionCallback {

        override fun onMove(fromPosition: Int, toPosition: Int) =
            viewModel.swapVideoRanges(fromPosition, toPosition)

        override fun onDragStateChanged(position: Int, active: Boolean) {
            viewModel.selectAspectIndex(position)
        }

        // Returns false when the list holds zero or one items, so a sole range cannot be swiped.
        override fun isSwipeEnabled(): Boolean {
            return rangesAdapter.currentList.count() > 1
        }
    }

    /**
     * Maps each mode to exactly one visible panel and hides the others. The play button's active
     * state is set only in preview, thumbs and transition modes; trim and idle modes keep whatever
     * state it already had.
     */
    private fun applyTrimmerState(state: TrimmerMode) {
        with(binding) {
            when (state) {
                is TrimmerMode.PreviewMode -> {
                    this.trimAspectBtn.setActive(state.isAspectVisible)
                    this.trimmerTimelineActionButtonsRecyclerView.setShown(true)
                    this.trimmerTimelineView.setShown(true)
                    this.singleTrimmerView.setShown(false)
                    this.singleTrimmerTotalTimeView.setShown(false)

                    this.trimmerAspectsRecyclerView.setShown(false)
                    this.trimmerTransitionsRecyclerView.setShown(false)
                    this.trimmerThumbsHintText.setShown(false)
                    this.trimmerThumbsRecyclerView.setShown(false)
                    this.trimPlayButton.setActive(true)
                }

                is TrimmerMode.TrimMode -> {
                    // Only trim mode calls setTrimmerState on the single trimmer before showing
                    // it.
                    this.singleTrimmerView.setTrimmerState(true)
                    this.singleTrimmerView.setShown(true)
                    this.singleTrimmerTotalTimeView.setShown(true)

                    this.trimAspectBtn.setActive(false)
                    this.trimmerTimelineActionButtonsRecyclerView.setShown(false)
                    this.trimmerTimelineView.setShown(false)
                    this.trimmerAspectsRecyclerView.setShown(false)
                    this.trimmerTransitionsRecyclerView.setShown(false)
                    this.trimmerThumbsHintText.setShown(false)
                    this.trimmerThumbsRecyclerView.setShown(false)
                }

                is TrimmerMode.IdleMode -> {
                    this.trimmerAspectsRecyclerView.setShown(true)
                    this.trimAspectBtn.setActive(false)
                    this.trimmerTimelineActionButtonsRecyclerView.setShown(false)
                    this.trimmerTimelineView.setShown(false)
                    this.singleTrimmerView.setShown(false)
                    this.singleTrimmerTotalTimeView.setShown(false)
                    this.trimmerThumbsHintText.setShown(false)
                    this.trimmerThumbsRecyclerView.setShown(false)
                    this.trimmerTransitionsRecyclerView.setShown(false)
                }

                is TrimmerMode.ThumbsMode -> {
                    this.trimmerThumbsRecyclerView.setShown(true)
                    this.trimmerThumbsHintText.setShown(true)
                    this.trimAspectBtn.setActive(false)
                    this.trimPlayButton.setActive(false)
                    this.trimmerTimelineActionButtonsRecyclerView.setShown(false)
                    this.trimmerTimelineView.setShown(false)
                    this.singleTrimmerView.setShown(false)
                    this.singleTrimmerTotalTimeView.setShown(false)
                    this.trimmerAspectsRecyclerView.setShown(false)
                    this.trimmerTransitionsRecyclerView.setShown(false)
                }

                is TrimmerMode.TransitionMode -> {
                    this.trimmerTransitionsRecyclerView.setShown(true)
                    this.trimPlayButton.setActive(false)
                    this.trimAspectBtn.setActive(false)

                    this.trimmerTimelineActionButtonsRecyclerView.setShown(false)
                    this.trimmerTimelineView.setShown(false)
                    this.singleTrimmerView.setShown(false)
                    this.singleTrimmerTotalTimeView.setShown(false)
                    this.trimmerAspectsRecyclerView.setShown(false)
                    this.trimmerThumbsHintText.setShown(false)
                    this.trimmerThumbsRecyclerView.setShown(false)
                }
            }
        }
    }

    /**
     * One-time wiring after inflation. The timeline uses single selection and sets thumb params
     * directly. Gallery support needs both the config flag and recordingWithoutMask.
     */
    private fun setupTrimmerViews() {
        with(binding) {
            with(trimmerTimelineView) {
                actionCallback = timelineCallback
                mode = SelectionMode.SINGLE
                shouldSetThumbsParamsDirectly = true
                setVideoVolumeVisible(false)
                setVideoThumbsEnabled(viewModel.editorConfig.thumbsEnabled)
                setSupportsGallery(viewModel.editorConfig.supportsGallery && recordingWithoutMask)
            }

            trimPlayButton.onClick {
                viewModel.togglePlayback()
            }

            singleTrimmerView.setActionCallback(trimmerCallback)
            // The play flag comes from a boolean resource, so it can vary by resource qualifier.
            setPlayEnabled(
                ResourceUtils.getBoolean(
                    trimmerParentView.context,
                    DraftBools.trimmerPlayButtonEnabled
                )
            )
            trimAspectBtn.onClick {
                viewModel.setIdleMode()
            }
            trimmerActionCancelButton.onClick {
                // Cancel goes straight to the host without touching view-model state; Done asks
                // the view model to confirm the current mode.
                actionCallback?.onCancelled()
            }
            trimmerActionDoneButton.onClick {
                viewModel.confirmMode()
            }
            trimmerAspectsRecyclerView.adapter = aspectsAdapter
            // Item animators are removed, or set to zero change duration for thumbs, so list
            // updates redraw without animation.
            trimmerAspectsRecyclerView.itemAnimator = null

            trimmerTransitionsRecyclerView.adapter = transitionsAdapter
            trimmerTransitionsRecyclerView.itemAnimator = null

            trimmerTimelineActionButtonsRecyclerView.adapter = actionButtonsAdapter
            trimmerTimelineActionButtonsRecyclerView.itemAnimator = null

            trimmerThumbsRecyclerView.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            trimmerThumbsRecyclerView.adapter = rangesAdapter
            trimmerThumbsRecyclerView.itemAnimator?.changeDuration = 0
            // Attaches the reorder callback; the helper stays bound to this RecyclerView instance
            // for the life of the view.
            ItemTouchHelper(ActionTouchCallback(reorderCallback)).attachToRecyclerView(trimmerThumbsRecyclerView)
        }
    }

    /**
     * Every observer is scoped to viewLifecycleOwner, so it is removed in onDestroyView before the
     * binding is cleared. The two flow collectors use the view's lifecycleScope: they suspend
     * below STARTED and are cancelled when the view is destroyed.
     */
    private fun observeViewModelData() {
        with(viewModel) {
            actionItemsLive.observe(viewLifecycleOwner, actionButtonsAdapter::submitList)
            // Each emission is destructured into ranges and transitions and pushed to the timeline
            // together.
            videoDataLive.observeAsLiveData()
                .observe(viewLifecycleOwner) { (ranges, transitions) ->
                    binding.trimmerTimelineView.setRangesAndTransitions(
                        ranges = ranges,
                        transitions = transitions
                    )
                }

            selectedRangeLive.observe(viewLifecycleOwner) { range ->
                binding.trimmerTimelineView.setSelectedRange(range)
            }

            // isTrimMode is read on every emission, so the position goes to whichever widget
            // matches the mode at that moment.
            playerPositionLive.observeAsLiveData()
                .observe(viewLifecycleOwner) { position ->
                    if (isTrimMode) {
                        binding.singleTrimmerView.setPlayerPosition(position)
                    } else {
                        binding.trimmerTimelineView.setPlayerPosition(position)
                    }
                }

            canAddVideoLive.observeAsLiveData()
                .observe(viewLifecycleOwner) { canAdd ->
                    binding.trimmerTimelineView.setAddVideoActivated(canAdd)
                }

            // Acts only when getContentIfNotHandled returns non-null. Playback errors get their
            // own text; every other PlayerError shares the generic message.
            playerErrorsLive.observeAsLiveData()
                .observe(viewLifecycleOwner, Observer { error ->
                    error?.getContentIfNotHandled()?.let { playerErrors ->
                        val errorMessage = when (playerErrors) {
                            is PlayerError.Playback -> getString(ShareStrings.playerPlaybackError)
                            else -> getString(ShareStrings.playerGenericError)
                        }
                        showSnackbar(
                            view = binding.trimmerParentView,
                            text = errorMessage
                        )
                    }
                })

            actionErrorsLive.observeAsLiveData()
                .observe(viewLifecycleOwner, Observer { error ->
                    error?.getContentIfNotHandled()?.let { actionErrors ->
                        val errorResource = when (actionErrors) {
                            ActionError.DELETE -> ShareStrings.deleteActionError
                            ActionError.SPLIT -> ShareStrings.splitActionError
                        }
                        showSnackbarRes(
                            view = binding.trimmerParentView,
                            resId = errorResource
                        )
                    }
                })

            trimResultsLive.observeAsLiveData()
                .observe(viewLifecycleOwner, Observer { result ->
                    result?.getContentIfNotHandled()?.let { params ->
                        binding.singleTrimmerView.setParams(params)
                    }
                })
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                timelineThumbsFlow.collect { thumbs ->
                    binding.singleTrimmerView.setThumbs(thumbs)
                }
            }
            thumbsResultsLive.observeAsLiveData()
                .observe(viewLifecycleOwner, Observer { result ->
                    result?.getContentIfNotHandled()?.let { meta ->
                        binding.trimmerTimelineView.setThumbsMeta(meta)
                    }
                })
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                thumbsByRangeFlow.collect { thumbs ->
                    binding.trimmerTimelineView.setThumbs(thumbs)
                }
            }
            rotationLive.observeAsLiveData()
                .observe(viewLifecycleOwner) { rotation ->
                    binding.singleTrimmerView.setThumbsRotation(rotation)
                }

            modeLive.observeAsLiveData()
                .observe(viewLifecycleOwner, ::applyTrimmerState)
            // The label shows the sum of all durations; for example, [3000, 4500] gives 7500 ms.
            // The total-time text uses only the changed video's duration.
            timelineState.observeAsLiveData()
                .observe(viewLifecycleOwner) {
                    binding.trimmerTimelineView.setDurationLabel(it.durationList.sum())
                    binding.singleTrimmerTotalTimeView.text =
                        timelineCallback.formatDuration(it.changedVideoDurationMs)
                }

            playbackState.observeAsLiveData()
                .observe(viewLifecycleOwner) {
                    // A null icon id leaves the button image unchanged. The id is passed through
                    // resolveIcon before use.
                    it.iconResId?.let {
                        val resolvedIconResId =
                            resolveIcon(requireContext(), it)
                        binding.trimPlayButton.setImageResource(resolvedIconResId)
                    }
                }

            // Attaches progressCallback. showResetDialog and handleBackPressed detach it, and a
            // cancelled or dismissed dialog calls this again to re-attach it.
            observeTrimResult()

            aspectsLive.observeAsLiveData()
                .observe(viewLifecycleOwner) { aspects ->
                    aspectsAdapter.submitList(aspects) {
                        runWhenFragmentAtLeast(Lifecycle.State.CREATED) {
                            val selectedPosition =
                                aspects.indexOfFirst { it.checked }
                            binding.trimmerAspectsRecyclerView.scrollToPosition(selectedPosition)
                        }
                    }
                }

            transitionsLive.observeAsLiveData()
                .observe(viewLifecycleOwner) { transitions ->
                    transitionsAdapter.submitList(transitions) {
                        runWhenFragmentAtLeast(Lifecycle.State.CREATED) {
                            val selectedPosition =
                                transitions.indexOfFirst { it.checked }
                            binding.trimmerTransitionsRecyclerView.scrollToPosition(selectedPosition)
                        }
                    }
                }

            rangeItemsLive.observeAsLiveData()
                .observe(viewLifecycleOwner) { rangesAdapter.submitList(it) }
        }
    }

    private fun observeTrimResult() {
        viewModel.operationResultsLive.observe(viewLifecycleOwner, progressCallback)
    }

    /**
     * Each listener is looked up on the parent fragment first, then on the host context. When
     * neither implements it, the failure is logged and the field stays null, so later calls
     * through it do nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        actionCallback = when {
            parentFragment is ActionCallback ->
                parentFragment as ActionCallback

            this.context is ActionCallback ->
                this.context as ActionCallback

            else -> {
                if (this.context == null)
                    Log.wtf(this::class.java.simpleName, "Fragment not attached to host")
                else
                    Log.wtf(
                        this::class.java.simpleName,
                        "Can not get ${ActionCallback::class.java.simpleName} callback"
                    )
                null
            }
        }
        galleryHandler = when {
            parentFragment is ImportListener ->
                parentFragment as ImportListener

            this.context is ImportListener ->
                this.context as ImportListener

            else -> {
                if (this.context == null)
                    Log.wtf(this::class.java.simpleName, "Fragment not attached to host")
                else
                    Log.wtf(
                        this::class.java.simpleName,
                        "Can not get ${ImportListener::class.java.simpleName} callback"
                    )
                null
            }
        }
        // Registered with this fragment as the lifecycle owner. The dispatcher uses it only while
        // the fragment is at least STARTED and removes it when the fragment is destroyed.
        this.requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    /**
     * A picker that needs UI is launched with a weak reference to this fragment, and a null result
     * becomes an empty list. Content that is available right away is delivered at once. Any other
     * state is only logged.
     */
    private fun openMediaPicker() {
        val pickerState = viewModel.createMediaPickerRequest(requireContext())
        when (pickerState) {
            is ContentPicker.PickerState.RequestUi -> {
                viewModel.launchPicker(WeakReference(this),pickerState.intent) {
                    galleryHandler?.onUrisSelected(GalleryMode.ADD_TO_TRIMMER, it ?: emptyList())
                }
            }

            is ContentPicker.PickerState.Content -> {
                galleryHandler?.onUrisSelected(GalleryMode.ADD_TO_TRIMMER, pickerState.content ?: emptyList())
            }

            else -> Log.d("VEFragmentsFlow", "FeatureProvider result is NULL")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation, handing the view model a weak reference to
        // the new instance.
        viewModel.closeMediaPicker(WeakReference(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this._binding = FragmentVideoTrimmerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The view model releases the surface before the binding is cleared, because the binding
     * getter throws once _binding is null. Adapters are detached because they are fragment fields
     * that outlive the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onDestroyView")

        with(viewModel) {
            releaseSurface(binding.trimSurfaceView.holder)
            release()
        }

        with(binding) {
            trimmerAspectsRecyclerView.adapter = null
            trimmerTransitionsRecyclerView.adapter = null
            trimmerTimelineActionButtonsRecyclerView.adapter = null
            trimmerThumbsRecyclerView.adapter = null
        }

        this._binding = null
    }

    /**
     * Drops both host references so nothing calls into a host the fragment no longer belongs to.
     */
    override fun onDetach() {
        super.onDetach()
        this.actionCallback = null
        this.galleryHandler = null
    }

    override fun onResume() {
        super.onResume()
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onResume")
    }

    override fun onStart() {
        super.onStart()
        viewModel.resumeIfTransitionMode()
    }

    /**
     * Leaving the screen pauses playback and calls stopTrimming(false); back navigation instead
     * calls stopTrimming(true).
     */
    override fun onStop() {
        super.onStop()
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onStop")
        with(viewModel) {
            pausePlayback()
            stopTrimming(false)
        }
    }

    override val viewsFlow: Sequence<View> get() = sequenceOf(binding.trimmerContainer)

    /**
     * Order matters here. loadVideoRanges throws if the video list argument is missing. Views are
     * configured before the surface is bound. Observers are attached last, once every widget they
     * update has its callbacks and adapters.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onViewCreated")

        with(viewModel) {
            loadVideoRanges(
                videoList = requireArguments().run {
                    getParcelable<VideoRangeList>(EXTRA_VIDEO_LIST)
                        ?: throw IllegalArgumentException("'parcelable' data must be set!")
                }.ranges,
                sessionWasRestored = requireArguments().getBoolean(
                    EXTRA_SESSION_WAS_RESTORED,
                    false
                ),
                aspectSettingsArg = aspectSettings
            )
        }

        setupTrimmerViews()

        with(viewModel) {
            updateSurface(binding.trimSurfaceView.holder, trackData)
        }

        observeViewModelData()
    }

    /**
     * The surface is hidden while updateSurface runs again with the same holder and track data,
     * then shown.
     */
    override fun onLayoutReady() {
        with(binding) {
            trimSurfaceView.isVisible = false
            with(viewModel) {
                updateSurface(binding.trimSurfaceView.holder, trackData)
            }
            trimSurfaceView.isVisible = true
        }
    }

    override val layoutId: Int = DraftLayouts.fragmentVideoTrimmer

    /**
     * An empty list skips the view model and notifies the host at once; otherwise the host hears
     * about it only from applyRanges' completion callback.
     */
    fun setSelectedRanges(newRanges: List<VideoRecordRange>) {
        if (newRanges.isEmpty()) {
            actionCallback?.onRangesChanged()
        } else viewModel.applyRanges(newRanges) {
            actionCallback?.onRangesChanged()
        }
    }

    fun resetSelection() {
        viewModel.deleteUnusedFiles()
    }

    /**
     * Shown only when both the timeline is visible and the resource flag allows play.
     */
    private fun updatePlayButtonVisibility(isTimelineVisible: Boolean) {
        binding.trimPlayButton.isVisible = isTimelineVisible && this.playEnabled
    }

    /**
     * Passes the button's current visibility back in, so this can only keep or hide it: visible
     * with the flag false becomes hidden, and hidden stays hidden.
     */
    private fun setPlayEnabled(playEnabled: Boolean) {
        this.playEnabled = playEnabled
        updatePlayButtonVisibility(binding.trimPlayButton.isVisible)
    }

    /**
     * Results are ignored while the dialog is up. Confirm resets state and disables back handling
     * before re-dispatching, so the press leaves the screen. Cancel and dismiss both re-attach the
     * observer; LiveData ignores a repeat observe of the same observer with the same owner.
     */
    private fun showResetDialog(type: ConfirmationDialogType) {
        viewModel.operationResultsLive.removeObserver(progressCallback)
        viewModel.confirmationDialogProvider.show(
            context = WeakReference(requireContext()),
            fragmentManager = childFragmentManager,
            frameSpec = type,
            onConfirmListener = {
                viewModel.operationResultsLive.value?.markHandled()
                viewModel.stopTrimming(true)
                viewModel.resetEditorState()
                backPressedCallback.isEnabled = false
                activity?.onBackPressed()
            },
            onCancelListener = { observeTrimResult() },
            onDismissListener = { observeTrimResult() }
        )
    }

    /**
     * Sizes the sheet to the space below the player. For example, root height 2000 with a 1200 px
     * player at y 100 gives 2000 - 1300 = 700 px.
     */
    private fun showAudioVolumeDialog(volume: AdvancedAudioVolumeBottomSheet.PipVolumeParams) {
        val requiredView = requireView()
        val flPlayer = requiredView.findViewById<FrameLayout>(DraftIds.playerFrame)
        val playerHeight = flPlayer.height + flPlayer.y.toInt()
        val containerHeight = requiredView.findViewById<ConstraintLayout>(DraftIds.trimmerRootLayout).height
        val aspectSettingsPanelHeight = containerHeight - playerHeight
        AdvancedAudioVolumeBottomSheet.create(
            dialogHeight = aspectSettingsPanelHeight,
            params = volume
        ).show(childFragmentManager, "AdvancedAudioVolume")
    }

    /**
     * The slider's Int value is converted with toFraction before reaching the view model; the
     * original-volume path does the same.
     */
    override fun onAdditionalVolumeChanged(value: Int) {
        viewModel.setAdditionalVolume(value.toFraction())
    }

    override fun onOriginalVolumeChanged(value: Int) {
        viewModel.setOriginalVolume(value.toFraction())
    }

    override fun onTrackingChanged(isTracking: Boolean) {
        viewModel.setUserVolumeChanging(isTracking)
    }

    /**
     * Either value may be null; both are forwarded unchanged.
     */
    override fun onApply(originalVolume: Int?, additionalVolume: Int?) {
        viewModel.restoreVolumes(originalVolume, additionalVolume)
    }

    override fun onDone() = viewModel.prepareVideoRecords()

    /**
     * Only the start of loading opens the picker; false is ignored.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading)
            openMediaPicker()
    }

    /**
     * Contract a parent fragment or activity implements to receive results. The inherited onRetry
     * is called when add-video is pressed without the required permissions.
     */
    interface ActionCallback : RetryListener {
        fun onTrimCompleted(ranges: List<VideoRecordRange>, trackData: TrackData?)
        fun onCancelled()
        fun onRangesChanged()
    }

    companion object {

        private const val EXTRA_VIDEO_LIST = "EXTRA_VIDEO_LIST"
        private const val EXTRA_TRACK_DATA = "EXTRA_TRACK_DATA"
        private const val EXTRA_SESSION_WAS_RESTORED = "EXTRA_SESSION_WAS_RESTORED"
        private const val EXTRA_ASPECT_SETTINGS = "EXTRA_ASPECT_SETTINGS"
        private const val ENABLE_RECORDING_WITHOUT_MASK = "ENABLE_RECORDING_WITHOUT_MASK"

        /**
         * Builds the argument bundle read by the lazy fields and onViewCreated. The video list
         * must be non-null at read time; trackData and aspectSettings may be null.
         */
        fun newInstance(
            videos: VideoRangeList,
            trackData: TrackData?,
            sessionWasRestored: Boolean,
            aspectSettings: AspectSettings? = null,
            enableRecordingWithoutMask: Boolean,
        ) =
            VideoTrimmerFragment().apply {
                arguments = bundleOf(
                    EXTRA_VIDEO_LIST to videos,
                    EXTRA_TRACK_DATA to trackData,
                    EXTRA_SESSION_WAS_RESTORED to sessionWasRestored,
                    EXTRA_ASPECT_SETTINGS to aspectSettings,
                    ENABLE_RECORDING_WITHOUT_MASK to enableRecordingWithoutMask,
                )
            }
    }
}
