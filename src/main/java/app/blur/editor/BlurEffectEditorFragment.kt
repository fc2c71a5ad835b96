/*
 * Hosts the editor for blur effects laid over a list of video ranges, passed in through fragment
 * arguments along with an optional effect UUID to preselect. Clicks and drags from the playback
 * controller, timeline, board and action buttons all feed the shared BlurEffectEditorViewModel,
 * and its LiveData and thumbnail flow feed back into the same views. onViewCreated attaches the
 * player to the surface, wires the views and then starts observing; onDestroyView detaches the
 * surface and releases the player. Back press and the controller's cancel both go through the view
 * model's restored event, whose observer either asks to confirm discarding pending changes or
 * closes at once.
 */
package app.blur.editor

import android.content.Context
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Size
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.doOnLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.blur.editor.ShapeSelectionHandler
import app.editor3.ConfirmationDialogType
import app.editor3.TimedEffectRenderer as TimelineViewProvider
import app.editor5.ActionButtonAdapter
import app.editor.R
import app.effects.media.ImageLoader
import app.player.PlayerError
import app.video.VideoRangeList
import app.video.sumPlayLengths
import app.editorui.LimitWarning as ErrorInfo
import app.timeline.DragMode
import app.ui.BaseInsetsFragment
import app.model.TimelineEffect as Effect2
import files.nonNull
import files.showSnackbar
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import editor.EditorViewModel
import kotlinx.android.synthetic.main.fragment_blur_effect_editor.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.lang.ref.WeakReference

class BlurEffectEditorFragment : BaseInsetsFragment() {

    override val layoutId: Int = R.layout.fragment_blur_effect_editor

    /**
     * Obtained with sharedViewModel, so this instance is shared with other fragments of the same
     * activity rather than owned by this fragment.
     */
    private val viewModel: BlurEffectEditorViewModel by sharedViewModel()

    private val editorViewModel: EditorViewModel by sharedViewModel()

    /**
     * Required argument that newInstance always sets; reading it without one throws. NONE is used
     * because it is only read from main-thread lifecycle and view callbacks.
     */
    private val videoRanges: VideoRangeList by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Optional argument; when absent this is null and is passed as such to setSelectedUuid.
     */
    private val selectedEffectUuid: ParcelUuid? by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<ParcelUuid>(EXTRA_SELECTED_EFFECT_UUID)
    }

    private val playbackCallback = object : PlaybackControllerView.PlaybackCallback {
        override fun onPlay() {
            viewModel.togglePlayState()
        }

        // Saving runs before the editor view model takes the saved blur effects, and only then is
        // the editor popped from the back stack.
        override fun onDone() {
            viewModel.saveEffects()
            editorViewModel.takeSavedBlurEffects()
            closeEditor()
        }

        // Cancel does not close directly; it raises the restored event so the pending-changes
        // check in observeData decides whether to confirm or close.
        override fun cancel() {
            viewModel.sendRestoredEvent()
        }
    }

    /**
     * Created enabled, so while registered every back press is consumed here and routed through
     * the same restored event as cancel.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            viewModel.sendRestoredEvent()
        }

    }

    /**
     * Lazy because it reads the view model's action items. Close removes the selected effect; the
     * two shape buttons add a shape only when validateSession returns true, otherwise the click is
     * dropped. Any other button does nothing.
     */
    private val effectsAdapter: ActionButtonAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ActionButtonAdapter(
            viewModel.actionItems()
        ) { button ->
            when (button) {
                is ShapeSelectionHandler.Close -> viewModel.removeSelectedEffect()
                is ShapeSelectionHandler.Rectangle -> {
                    if (!viewModel.validateSession()) return@ActionButtonAdapter
                    viewModel.applyShape(FenneNor.BlurEffect.ShapeType.Rectangle)
                }
                is ShapeSelectionHandler.Circle -> {
                    if (!viewModel.validateSession()) return@ActionButtonAdapter
                    viewModel.applyShape(FenneNor.BlurEffect.ShapeType.Oval)
                }

                else -> {
                }
            }
        }
    }

    /**
     * The timeline always intercepts touch, allows moving in general but refuses it per effect,
     * and never replaces a dragged effect, since onEffectDragged returns null.
     */
    private val timelineCallback = object : TimelineContainerView.ActionCallback {
        override fun isInterceptingTouch(): Boolean = true
        override fun canMoveEffect(effect: Effect2): Boolean = false

        override val totalDurationMs: Long get() = viewModel.thumbDurationMs

        override fun formatDuration(durationMs: Long): String =
            viewModel.timelineDurationFormatter.format(durationMs)

        override val aspectRatio: Float get() = viewModel.getAspectRatio()

        override fun onEffectDragged(effect: Effect2): Effect2? = null

        // Starting a drag pauses playback; ending one does not resume it.
        override fun onEffectDragStateChanged(dragging: Boolean) {
            if (dragging) viewModel.setPlayState(false)
        }

        override val isEffectDragEnabled: Boolean get() = true

        override fun canMoveEffect(): Boolean = true

        // Thumbnails are always requested for all ranges, with whatever thumb params the timeline
        // reports.
        override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) {
            viewModel.requestThumbs(thumbParams, videoRanges.ranges)
        }

        // A non-FenneNor here throws ClassCastException.
        override fun onEffectDropped(effect: Effect2) {
            // A non-FenneNor here throws ClassCastException.
            viewModel.updateEffect(effect as FenneNor)
        }

        override fun onEffectSelected(effect: Effect2?) {
            // A safe cast, so any non-FenneNor, like null, clears the selection.
            viewModel.onEffectSelected((effect as? FenneNor))
        }

        // The position is narrowed with toInt, so milliseconds beyond the Int range wrap.
        override fun onPositionSeeked(ms: Long, isScroll: Boolean, fromSelected: Boolean) {
            viewModel.setVideoPosition(ms.toInt(), isScroll, fromSelected)
        }

        override fun onDragStarted(action: DragMode) {
            viewModel.setPlayState(false)
        }
    }

    /**
     * While a board shape is dragged, onEffectMoved sends each step to updateCoordinates; on
     * release the final params go to updateEffectCoordinates instead.
     */
    private val boardCallback = object : BoardView.ActionCallback {
        override fun onEffectRemoved(effect: FenneNor) {
            /* Ignore */
        }

        override fun onEffectReleased(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
            viewModel.updateEffectCoordinates(effect, coordinatesParams)
        }

        override fun onEffectSelected(effect: FenneNor?) {
            if (effect != null) {
                viewModel.onEffectSelected(effect)
            } else {
                viewModel.clearSelectedEffect()
            }
        }

        override fun onEffectMoved(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
            viewModel.updateCoordinates(effect, coordinatesParams)
        }

        override fun onEffectStarted(effect: FenneNor) {
            viewModel.onEffectSelected(effect)
        }

        // Returns the board size stored in onViewCreated once layout has run; before that it is
        // whatever videoSize the view model already held.
        override fun getScreenSize(): Size = viewModel.videoSize
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, so the dispatcher only uses it while
        // the fragment is started and drops it when the fragment is destroyed.
        with(requireActivity().onBackPressedDispatcher) {
            addCallback(this@BlurEffectEditorFragment, backPressedCallback)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors attachPlayer in onViewCreated: the surface is detached and the player released
        // each time the view goes away.
        with(viewModel) {
            val surfaceView = timelineEffectEditorSurfaceView
            detachSurface(surfaceView.holder)
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        // Playback is paused whenever the fragment stops and is not resumed on restart.
        viewModel.setPlayState(false)
    }

    /**
     * Insets are applied only to the editor container.
     */
    override val viewsFlow: Sequence<View>
        get() {
            val correspondingInsetView = timelineEffectEditorContainer
            return sequenceOf(correspondingInsetView)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(viewModel) {
            // The selected UUID is set before the player is attached and views are wired. initView
            // runs before observeData because the observers update the adapter and views that
            // initView configures.
            setSelectedUuid(selectedEffectUuid)
            val videoRangesList = videoRanges.ranges.toList()
            val surfaceView = timelineEffectEditorSurfaceView
            attachPlayer(surfaceView.holder, videoRangesList)
            initView()
            observeData()
            // The board's real width and height exist only after layout, so videoSize is filled in
            // then, not right away.
            view.doOnLayout {
                videoSize = Size(timelineEffectEditorBoardView.width, timelineEffectEditorBoardView.height)
            }
        }
    }

    private fun initView() {
        // The timeline gets all ranges, a duration label equal to the sum of their play lengths,
        // the view provider injected under the named qualifier, and a visible slot limit taken
        // from the editor config.
        timelineEffectEditorTimelineView.apply {
            actionCallback = timelineCallback
            setRangesAndTransitions(videoRanges.ranges)
            setDurationLabel(videoRanges.ranges.sumPlayLengths())
            val fenneNorTimelineViewProvider: TimelineViewProvider by inject(named("fenneNorTimelineViewProvider"))
            setTimelineViewProvider(fenneNorTimelineViewProvider)
            setTimelineCount(viewModel.timelineCount)
            setMaxVisibleTimelineCount(viewModel.objectEditorConfig.maxTimelineSlots())
            setSupportsGallery(false)
        }

        effectEditorPlaybackControllerView.callback = playbackCallback

        timelineEffectEditorActionsRecyclerView.adapter = effectsAdapter

        // The image loader is injected with the current context as its parameter.
        val imageLoader: ImageLoader by inject { parametersOf(requireContext()) }
        timelineEffectEditorBoardView.apply {
            setImageLoader(imageLoader)
            onActionCallback = boardCallback
            visibility = View.VISIBLE
        }
    }

    private fun observeData() {
        viewModel.getPlayingLive().nonNull().observe(
            viewLifecycleOwner,
            { isPlaying ->
                val playbackControllerView = effectEditorPlaybackControllerView
                playbackControllerView.setPlayActivated(isPlaying)
            }
        )
        // Errors are one-shot events; getContentIfNotHandled keeps a handled event from showing
        // its snackbar again. Source and Playback errors share one message.
        viewModel.getPlaybackErrorLive().nonNull().observe(
            viewLifecycleOwner,
            Observer { event ->
                event?.getContentIfNotHandled()
                    ?.let { playerEvent ->
                        val message = when (playerEvent) {
                            is PlayerError.Internal -> getString(R.string.error_player_unknown)
                            is PlayerError.Source -> getString(R.string.error_playback)
                            is PlayerError.Playback -> getString(R.string.error_playback)
                        }
                        effectEditorParentView.showSnackbar(message)
                    }
            }
        )
        // One position drives both the timeline playhead and the board, so both stay in step with
        // the player.
        viewModel.getPositionLive().nonNull().observe(
            viewLifecycleOwner,
            { position ->
                timelineEffectEditorTimelineView.setPlayerPosition(position.toLong())
                timelineEffectEditorBoardView.setPosition(position.toLong())
            }
        )
        viewModel.getThumbMetaLive().nonNull().observe(
            viewLifecycleOwner,
            { meta ->
                meta?.let { timelineEffectEditorTimelineView.setThumbsMeta(it) }
            }
        )
        // Collection is tied to viewLifecycleOwner, and it
        // pauses while the fragment is below STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.thumbsSharedFlow.collect { thumbs ->
                timelineEffectEditorTimelineView.setThumbs(thumbs)
            }
        }
        // Only blur effects reach the timeline and decide whether the edit action shows, while the
        // board receives every effect as a set. For example, with [blur A, other X] the timeline
        // gets [A], the board gets {A, X} and the edit action is visible. Timeline count is
        // refreshed before the effects are set.
        viewModel.getEffectsLive().nonNull().observe(
            viewLifecycleOwner,
            { effects ->
                effects.mapNotNull { it as? FenneNor.BlurEffect }
                    .also {
                        with(timelineEffectEditorTimelineView) {
                            setTimelineCount(viewModel.timelineCount)
                            setEffectsInfo2(it)
                        }
                        timelineEffectEditorBoardView.setEffects(effects.toMutableSet())
                        effectsAdapter.setEditActionVisible(it.isNotEmpty())
                    }
            }
        )
        // Not filtered for null, so a null selection reaches the timeline and disables the edit
        // action.
        viewModel.getSelectedEffectLive().observe(
            viewLifecycleOwner,
            Observer { effect ->
                timelineEffectEditorTimelineView.setSelectedEffect(effect)
                effectsAdapter.setEditActionEnabled(effect != null)
            }
        )
        // The emitted boolean directly enables or disables the feature actions.
        viewModel.nullSessionData.nonNull().observe(
            viewLifecycleOwner,
            { visible ->
                effectsAdapter.setFeatureActionEnabled(visible)
            }
        )
        // The event content is cast to the limit-warning type; any other type throws
        // ClassCastException.
        viewModel.getErrorLive().nonNull().observe(
            viewLifecycleOwner,
            Observer { event ->
                event?.getContentIfNotHandled()?.let { error ->
                    showError(error as ErrorInfo)
                }
            }
        )
        viewModel.getViewportLive().observe(
            viewLifecycleOwner,
            Observer { viewport ->
                timelineEffectEditorBoardView.screenViewport = viewport
            }
        )
        // On a restored event, pending changes lead to a reset confirmation; with none the editor
        // just closes.
        viewModel.restoredEvent.observe(
            viewLifecycleOwner,
            Observer { event ->
                event?.getContentIfNotHandled()?.let {
                    if (viewModel.hasPendingChanges()) {
                        resetEffects()
                    } else {
                        closeEditor()
                    }
                }
            }
        )
    }

    private fun closeEditor() {
        parentFragmentManager.popBackStack()
    }

    private fun showError(error: ErrorInfo) {
        val message = when (error) {
            // The minimum duration is shown in seconds, e.g. 1500 ms becomes 1.5.
            ErrorInfo.Reached -> getString(
                R.string.error_effect_min_duration,
                viewModel.objectEditorConfig.minDurationMs() / 1000f
            )
            ErrorInfo.EffectLimit -> getString(R.string.error_effect_limit)
            else -> ""
        }
        effectEditorParentView.showSnackbar(message)
    }

    /**
     * Confirming discards the changes and then closes; declining leaves the editor open with its
     * changes.
     */
    private fun resetEffects() {
        val positiveCallback = {
            viewModel.discardChanges()
            closeEditor()
        }
        viewModel.confirmationDialogProvider.show(
            WeakReference(requireContext()),
            childFragmentManager,
            ConfirmationDialogType.RESET_EFFECTS,
            onConfirmListener = positiveCallback
        )
    }

    companion object {
        private const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"
        private const val EXTRA_SELECTED_EFFECT_UUID = "EXTRA_SELECTED_EFFECT_UUID"
        /**
         * Bundles the ranges and the optional UUID under the keys that the lazy properties read
         * back.
         */
        fun newInstance(
            videoRanges: VideoRangeList,
            selectedEffectUuid: ParcelUuid?
        ): BlurEffectEditorFragment = BlurEffectEditorFragment().apply {
            arguments = bundleOf(
                EXTRA_VIDEO_RANGES to videoRanges,
                EXTRA_SELECTED_EFFECT_UUID to selectedEffectUuid
            )
        }
    }
}
