/*
 * Runs the video editor screen: it binds the overlay widget (player surface, effect board,
 * timeline and effect panels) to an activity-shared EditorViewModel and forwards navigation to a
 * host OnActionCallback. User input from the overlay, the board and the effect list goes into
 * view-model calls. State comes back through the LiveData and flows observed in observeData and
 * onStart, which push it into overlay setters. The order matters: onAttach finds the host and
 * registers back handling, onViewCreated starts the player on the overlay's surface before wiring
 * the overlay and observers, and onDestroyView releases that surface. The effectApplying flag is
 * shared by several handlers and follows whether the view model reports an applying effect id.
 */
package editor

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.alvevo.repository.EffectsStatusException
import autocut2.AutoCutMusicState
import autocut2.Track
import app.captions3.CaptionsProcessor2 as CaptionsProcessor
import app.captions3.SpeechStatus as OperationState
import com.fenriro.sdk.core.effects.ArEffect
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.EffectItem
import com.fenriro.sdk.core.effects.TransitionEffect
import com.fenriro.sdk.core.effects.VisualEffect
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import app.editor3.ConfirmationDialogType
import app.effects.media.ImageLoader
import app.editor4.EffectEditorListener
import app.editor4.PlaybackCallback
import app.editor4.PlaybackState
import app.editor4.ResultListener
import app.alvevo.EffectNotAvailableException
import app.alvevo.EffectNotFoundException
import app.alvevo.NoSpaceLeftException
import app.alvevo.ServerNotAvailableException
import files.nonNull
import files.showSnackbar
import kotlinx.android.synthetic.main.fragment_editor.*
import kotlinx.android.synthetic.main.view_editor_overlay.*
import kotlinx.android.synthetic.main.view_editor_overlay.view.*
import app.editor3.ConfirmationDialogType as DraftMode
import app.editor3.EditorArgs
import app.export3.ExportManager
import app.editor3.StickerEffectParams
import music.MusicEditorParams
import music.MusicTrack
import app.ui2.isRetryableNetworkError as isNetworkError
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import app.editor.DraftMode as CloseButtonState
import app.editor.EffectListener
import app.editor.OperationState as LoaderMode
import app.player.PlayerError
import app.textoverlay.TextOnVideoAppearanceParams
import app.ui.BaseInsetsFragment
import app.ui.Event
import veui.R
import app.video.VideoRangeList
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import interaction.drawInteraction

/**
 * Serves as the editor listener, the result listener and the playback callback. Each override
 * below turns such an event into view-model and overlay calls.
 */
class EditorFragment : BaseInsetsFragment(), EffectEditorListener, ResultListener, PlaybackCallback {

	/**
	 * Navigation the fragment leaves to its host. onAttach takes the parent fragment first and the
	 * host context second. Every call goes through the nullable callback field, so a request is
	 * dropped when no host was found or after onDetach.
	 */
	interface OnActionCallback {

		fun onEditorOpenGallery()

		fun onEditorClose()

		fun onEditorOpenCover(surfaceParams: VideoRangeList)

		fun onEditorOpenTrimmer(surfaceParams: VideoRangeList, soundTrack: MusicTrack?, aspect: AspectSettings)

		fun onEditorOpenOverlay(effect: FenneNor.InteractionEffect)

		fun onEditorOpenAudio(isNewEditor: Boolean, musicParams: MusicEditorParams)

		/**
		 * onBlurEffectsClicked calls this without an effect, while selecting a blur effect on the
		 * board passes the selected one.
		 */
		fun onEditorOpenBlur(surfaceParams: VideoRangeList, blurEffect: FenneNor.BlurEffect? = null)

		fun onEditorDiscardAutoCut()

		fun onEditorExport()

		fun onEditorOpenAspects(surfaceParams: VideoRangeList)
	}

	companion object {

		/**
		 * The key written here must match the one editorArgs reads, or the lazy property throws on
		 * first use.
		 */
		fun newInstance(args: EditorArgs): EditorFragment = EditorFragment().apply {
			arguments = bundleOf("EXTRA_EDITOR_ARGS" to args)
		}
	}

	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private var callback: OnActionCallback? = null

	/**
	 * Koin resolves the loader on first access, in setupOverlay, with the activity's base context
	 * as its parameter, so the fragment must be attached by then.
	 */
	private val imageLoader: ImageLoader by inject {
		parametersOf(requireActivity().baseContext)
	}

	/**
	 * Used only to ask whether captions can be made for the current video ranges.
	 */
	private val editorRepository: CaptionsProcessor by inject()

	/**
	 * Read only in handleBackPressed, where an export in progress stops the close and save flow.
	 */
	private val exportManager: ExportManager by inject()

	override val layoutId: Int = R.layout.fragment_editor

	/**
	 * Activity-scoped through Koin's sharedViewModel, so it outlives this fragment. That is why
	 * onDetach clears its callbacks and onDestroyView releases the surface.
	 */
	private val viewModel: EditorViewModel by sharedViewModel()

	/**
	 * Unsynchronised lazy, read from main-thread callbacks only. A fragment built without
	 * newInstance has no bundle entry and fails here with IllegalArgumentException.
	 */
	private val editorArgs: EditorArgs by lazy(LazyThreadSafetyMode.NONE) {
		requireArguments().getParcelable<EditorArgs>("EXTRA_EDITOR_ARGS")
			?: throw IllegalArgumentException("'parcelable' data must be set!")
	}

	private val surfaceParams: VideoRangeList by lazy(LazyThreadSafetyMode.NONE) {
		editorArgs.videoRanges
	}

	private val pendingChanges: Boolean by lazy(LazyThreadSafetyMode.NONE) {
		editorArgs.pendingChanges
	}

	/**
	 * Mirrors whether applyingEffectId is non-null. The applyingEffectId observer sets it, and
	 * showSaveError clears it on a failed effect. While it is true, playback positions move the
	 * timeline effect and a finished download stops the applying.
	 */
	private var effectApplying = false

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The branches are tested in order, so a parent fragment implementing the interface wins
		// over the activity. With neither, the callback stays null and a wtf entry is logged.
		callback = when {
			parentFragment is OnActionCallback -> parentFragment as OnActionCallback
			this.context is OnActionCallback -> this.context as OnActionCallback
			this.context == null -> {
				Log.wtf(javaClass.simpleName, "Fragment not attached to host")
				null
			}

			else -> {
				Log.wtf(
					javaClass.simpleName,
					"Can not get ${OnActionCallback::class.java.simpleName} callback"
				)
				null
			}
		}

		// Registered with this fragment as lifecycle owner, so the dispatcher enables it only
		// while the fragment is started and drops it on destroy.
		requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
	}

	/**
	 * Returns false when the fragment did not consume back press and it has to be passed further.
	 */
	fun handleBackPressed(): Boolean {
		// It stays true unless the final branch runs. A blocked overlay, a save or export in
		// progress, or any dialog or popup path therefore consumes the press without closing.
		var needPopBackStack = true
		if (!editorOverlayView.isBlocked()) {
			if (editorOverlayView.isEffectsEditing()) {
				overlayCallback.onResetEffectsClicked()
			} else if (!editorOverlayView.isEditorState()) {
				// An overlay not in the editor state is returned to state 100, the same state
				// onLayoutReady sets.
				editorOverlayView.setState(100)
			} else if (!viewModel.isSaving() && !exportManager.isExporting) {
				// An applied auto-cut without drafts is checked before the discard-all rule, so
				// its own dialog is shown and confirming tells the host to discard the auto-cut
				// instead of closing.
				if (viewModel.isAutoCutApplied() && !viewModel.isDraftsEnabled()) {
					showConfirmationDialog(
						DraftMode.DISCARD_AUTO_CUT,
						onConfirm = {
							viewModel.discardChanges()
							callback?.onEditorDiscardAutoCut()
						}
					)
				} else if (viewModel.shouldDiscardAll()) {
					// The same lambda runs after the RESET_ALL confirmation or at once when there
					// are no changes, so both paths discard and then close the host in that order.
					val discard: () -> Unit = {
						viewModel.discardChanges()
						callback?.onEditorClose()
					}
					if (viewModel.hasChanges()) {
						showConfirmationDialog(DraftMode.RESET_ALL, onConfirm = discard)
					} else {
						discard.invoke()
					}
				} else if (viewModel.shouldSave()) {
					// The flag is the draft choice: the popup's discard action passes false, its
					// save action passes true, and without drafts the changes are saved with
					// false.
					val save: (Boolean) -> Unit = { saveDraft ->
						viewModel.saveChanges(saveDraft)
					}
					if (viewModel.isDraftsEnabled() && viewModel.canSaveDraft()) {
						showDraftsPopup({ save(false) }, { save(true) })
					} else {
						save(false)
					}
				} else {
					// Only this path returns false, which lets the back callback hand the press on
					// to the activity.
					viewModel.finishEditing()
					needPopBackStack = false
				}
			}
		}
		return needPopBackStack
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Drops the player's hold on the overlay's surface holder before the view goes away.
		// onViewCreated gives the player the new holder when the view is created again.
		viewModel.releaseSurface(editorOverlayView.surfaceHolder)
	}

	override fun onDetach() {
		super.onDetach()
		this.callback = null
		// The view model is shared and outlives the fragment, so its callbacks are cleared here.
		viewModel.clearCallbacks()
	}

	override fun onStart() {
		super.onStart()
		Log.d("VEFragmentsFlow", "EditorFragment - onStart")

		// The first flag is true for the editor state, an open music menu or timeline editing. The
		// second is true for the editor state only.
		val isContainsAnyView = editorOverlayView.isEditorState() ||
			editorOverlayView.isMusicMenuShown() ||
			editorOverlayView.isTimelineEditing()
		val isContainsSavedView = editorOverlayView.isEditorState()
		viewModel.onScreenStarted(isContainsAnyView, isContainsSavedView)
		// Paired with the disable in onStop, so board gestures work only while the screen is
		// started.
		editorOverlayView.setBoardGesturesEnabled(true)

		// These observers are registered on every start; onStop removes them.
		viewModel.overlayState.observe(viewLifecycleOwner) {
			applyOverlayState(it)
		}
		viewModel.objectEffects.observe(viewLifecycleOwner) {
			editorOverlayView.setObjectEffects(it)
		}
		viewModel.overlayMessage.observe(viewLifecycleOwner) {
			editorOverlayView.showMessage(it)
		}
	}

	override fun onStop() {
		super.onStop()
		Log.d("VEFragmentsFlow", "EditorFragment - onStop")
		viewModel.onScreenStopped()
		editorOverlayView.setBoardGesturesEnabled(false)
		viewModel.overlayState.removeObservers(viewLifecycleOwner)
		viewModel.objectEffects.removeObservers(viewLifecycleOwner)
		viewModel.overlayMessage.removeObservers(viewLifecycleOwner)
	}

	/**
	 * The overlay's direct children, minus the frame container, the board and the linear
	 * container, are exposed through viewsFlow.
	 */
	override val viewsFlow: Sequence<View>
		get() = editorOverlayView.children.filter {
			it != editorFrameContainer && it != editorBoardView && it != editorLinearContainer
		}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		Log.d("VEFragmentsFlow", "EditorFragment - onViewCreated")
		// The player gets the surface holder and the ranges before the overlay callbacks and
		// observers exist, so the first events they see come from a player that is already set up.
		viewModel.initPlayer(editorOverlayView.surfaceHolder, surfaceParams.data)
		setupOverlay()
		observeData()
		// The kind picked in the interactions sheet goes on the board as its view draws it.
		viewModel.interactionEvent.observe(viewLifecycleOwner) { event ->
			event.getContentIfNotHandled()?.let { viewModel.addInteractionEffect(it.drawInteraction(requireContext(), resources.displayMetrics.widthPixels)) }
		}

		// Before layout the board measures zero. This runs once after the first layout, so the
		// view model gets the real board size.
		view.doOnLayout {
			viewModel.setBoardSize(Size(editorBoardView.width, editorBoardView.height))
		}
	}

	override fun onEffectHidden(effect: FenneNor.TextEffect) {
		// Hiding a text effect removes it from the view model, and showing it adds it back.
		viewModel.removeFenneNor(effect, true)
	}

	override fun onEffectShown(effect: FenneNor.TextEffect) {
		viewModel.addTextEffect(effect)
	}

	override fun onFrameCaptured(
		bitmap: Bitmap,
		appearanceParams: TextOnVideoAppearanceParams,
		progressMs: Float,
	) {
		// The captured frame, its appearance and the playback progress in milliseconds go to the
		// view model together to update the text effect.
		viewModel.updateTextEffect(bitmap, appearanceParams, progressMs)
	}

	override fun onReset() {
		// A reset is handled like a layout becoming ready.
		onLayoutReady()
	}

	override fun onExportStopped(isMuted: Boolean) {
		// When muted, the surface is released first, so showEditorSurface attaches it again from
		// scratch. The options the export hid show again.
		if (isMuted) {
			viewModel.releaseSurface(editorOverlayView.surfaceHolder)
		}
		editorOverlayView.hideEditorOptions(false)
		showEditorSurface()
	}

	override fun onStarted() {
		showEditorSurface()
	}

	override fun onStopped() {
		// Playback is locked before the surface is hidden and released, then the board and
		// controls go. showEditorSurface undoes these steps in reverse.
		viewModel.lockPlayback()
		editorOverlayView.editorSurfaceView.visibility = View.GONE
		viewModel.releaseSurface(editorOverlayView.surfaceHolder)
		editorOverlayView.setBoardVisible(false)
		editorOverlayView.setControlsEnabled(false)
	}

	override fun onResult(params: StickerEffectParams) {
		viewModel.applyStickerParams(params)
	}

	override fun onLayoutReady() {
		// An overlay state change before STARTED is skipped, so a reset reported while stopped
		// leaves the overlay as it is.
		if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
			editorOverlayView.setState(100)
		}
	}

	private fun setupOverlay() {
		with(editorOverlayView) {
			// With drafts enabled the close button gets its drafts variant, matching the drafts
			// popup that handleBackPressed may show.
			setCloseButtonState(if (viewModel.isDraftsEnabled()) CloseButtonState.DRAFTS else CloseButtonState.NORMAL)
			this.callback = overlayCallback
			setSupportsConfigView(viewModel.editorConfig.supportsConfigView)
			setConfig(viewModel.overlayConfig)
			setSupportsTimeEffects(viewModel.supportsTimeEffects())
			setSupportsVisualEffects(viewModel.supportsVisualEffects())
			// Mask support needs the view-model flag, at least one clip that is not an image, and
			// mask support in the args. The effectItems observer recomputes the same expression
			// and must stay in step with it.
			setSupportsMaskEffects(
				viewModel.supportsMaskEffects() && !editorArgs.hasOnlyImages && editorArgs.isMaskSupported
			)
			setSupportsMusicMixer(viewModel.editorConfig.supportsMusicMixer)
			setSupportsColorEffects(viewModel.editorConfig.supportsColorEffects)
			setSupportsTextOnVideo(viewModel.editorConfig.supportsTextOnVideo)
			setSupportsInteractions(viewModel.editorConfig.supportsInteractions)
			setSupportsStickersInteractions(viewModel.editorConfig.supportsStickersInteractions)
			setSupportsBlurEffects(viewModel.editorConfig.supportsBlurEffects)
			setSupportsAutoCut(viewModel.supportsAutoCut())
			setActionEffectCallback(actionEffectListener)
			// The qualified this is needed because inside with an unqualified boardCallback would
			// resolve to the overlay's own property.
			this.boardCallback = this@EditorFragment.boardCallback
			setImageLoader(imageLoader)
		}
	}

	private fun showEditorSurface() {
		// The surface is attached before the views show and playback resumes, so the player has a
		// target when the surface view becomes visible.
		viewModel.attachSurface(editorOverlayView.surfaceHolder, surfaceParams.data)
		editorOverlayView?.let {
			it.editorSurfaceView.visibility = View.VISIBLE
			it.setBoardVisible(true)
			it.setControlsEnabled(true)
		}
		viewModel.resumePlayback()
	}

	private val boardCallback = object : BoardView.ActionCallback {

		// The board takes the video size as its screen size.
		override fun getScreenSize(): Size = viewModel.getVideoSize()

		// Playback is locked for a drag only while the router is editing. onEffectReleased and
		// onEffectRemoved unlock it under the same check, so lock and unlock stay paired.
		override fun onEffectStarted(effect: FenneNor) {
			editorOverlayView.hideEditorOptions(true)
			if (viewModel.fenneNorHandler.isReady) {
				viewModel.lockPlayback()
			}
			// Playback is locked first when the handler is ready; then the dragged effect becomes
			// the selected one.
			viewModel.selectFenneNor(effect)
		}

		override fun onEffectMoved(
			effect: FenneNor,
			coordinatesParams: FenneNorCoordinatesParams,
		) {
		}

		// A null selection does nothing. Otherwise playback pauses and the subtype picks the
		// route: stickers open in the effect handler, text opens there after hiding the editor
		// options, interactions and blur go to the host, and any other subtype is only selected.
		override fun onEffectSelected(effect: FenneNor?) {
			effect ?: return
			viewModel.pausePlayback()
			when (effect) {
				is FenneNor.StickerEffect -> showFenneNor(
					c = FenneNor.StickerEffect::class,
					fenneNor = effect,
				)

				is FenneNor.TextEffect -> {
					editorOverlayView.hideEditorOptions(true)
					showFenneNor(
						c = FenneNor.TextEffect::class,
						fenneNor = effect,
					)
				}

				is FenneNor.InteractionEffect -> {
					editorOverlayView.hideEditorOptions(true)
					callback?.onEditorOpenOverlay(effect)
				}

				is FenneNor.BlurEffect -> {
					callback?.onEditorOpenBlur(surfaceParams, effect)
				}

				else -> viewModel.selectFenneNor(effect)
			}
		}

		override fun onEffectReleased(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
			editorOverlayView.hideEditorOptions(false)
			// The final coordinates are committed and the editor options reappear before playback
			// is unlocked.
			viewModel.updateFenneNor(effect, coordinatesParams, true)
			if (viewModel.fenneNorHandler.isReady) {
				viewModel.unlockPlayback()
			}
		}

		override fun onEffectRemoved(effect: FenneNor) {
			// The effect is removed, the options reappear, and playback unlocks under the same
			// ready check as onEffectStarted.
			viewModel.removeFenneNor(effect, true)
			editorOverlayView.hideEditorOptions(false)
			if (viewModel.fenneNorHandler.isReady) {
				viewModel.unlockPlayback()
			}
		}
	}

	private val overlayCallback = object : EditorOverlayView.EditorCallback {

		override fun onBlurEffectsClicked() {
			viewModel.pausePlayback()
			// Opened without an effect, so the host starts a new blur.
			callback?.onEditorOpenBlur(surfaceParams)
		}

		override fun onThumbnailParamsChanged(params: ThumbnailsView.ThumbParams) {
			// Thumbnails are reloaded for the strip's new parameters against the current video
			// ranges.
			viewModel.loadThumbs(params, surfaceParams.data)
		}

		fun getVideoVolume(): Float {
			return viewModel.getVideoVolume()
		}

		fun onVideoVolumeChanged(volume: Float) {
			viewModel.setVideoVolume(volume)
		}

		override fun onMusicClicked() {
			// The ranges are prepared from the current data and wrapped in a new list. The view
			// model decides whether the audio editor is new and calls back with its parameters,
			// which go to the host.
			val ranges = viewModel.prepareVideoRanges(surfaceParams.data)
			viewModel.openAudioEditor(VideoRangeList(ranges), pendingChanges) { isNewEditor, musicParams ->
				callback?.onEditorOpenAudio(isNewEditor, musicParams)
			}
		}

		override fun onResetEffectsClicked() {
			// Confirmation is asked only when effects are applied; otherwise the panel closes
			// immediately. Either way it closes unconfirmed (onEffectChangeConfirmed).
			if (viewModel.hasAppliedEffects()) {
				showConfirmationDialog(
					DraftMode.RESET_EFFECTS,
					onConfirm = {
						editorOverlayView.confirmEffectChange()
					}
				)
			} else {
				// With nothing applied, the overlay is told to confirm the change at once, with no
				// dialog.
				editorOverlayView.confirmEffectChange()
			}
		}

		override fun onClearEffectsClicked() {
			viewModel.clearEffects()
		}

		override fun onTextClicked() {
			viewModel.pausePlayback()
			showFenneNor(FenneNor.TextEffect::class)
		}

		fun onPlaybackToggled() {
			viewModel.togglePlayback()
		}

		override fun onPlaybackPlay() {
			viewModel.startPlayback()
		}

		fun onTrackSelected(trackIndex: Int) {
			viewModel.selectTrack(trackIndex)
		}

		override fun onColorEffectSelected(checkableEffect: CheckableArEffect) {
			applyCheckableEffect(checkableEffect)
		}

		override fun onTimelineSeekEnd() {
			viewModel.startTimelineTracking()
		}

		override fun onTimelineDragEnd() {
			viewModel.stopTimelineTracking()
		}

		override fun onCaptionsClicked() {
			viewModel.pausePlayback()
			// AVAILABLE and NO_SPEECH open the text editor with shouldHideRecv set. NOT_AVAILABLE
			// shows the multiple-videos message. Any other result does nothing beyond the pause.
			when (editorRepository.getAudioAvailability(surfaceParams.data)) {
				OperationState.AVAILABLE, OperationState.NO_SPEECH -> {
					showFenneNor(
						c = FenneNor.TextEffect::class,
						shouldHideRecv = true,
					)
				}

				OperationState.NOT_AVAILABLE -> {
					editorParentView.showSnackbar(getString(R.string.captions_not_available_for_multiple_videos))
				}

				else -> {}
			}
		}

		override fun onAspectsClicked() {
			callback?.onEditorOpenAspects(surfaceParams)
		}

		override fun onMuteClicked() {
			viewModel.toggleMute()
		}

		override fun onTrimClicked() {
			// Confirming drops all edits. The camera track is read before discardChanges and
			// finishEditing run, so the trimmer gets the track that existed before the reset,
			// along with the current aspect settings.
			showConfirmationDialog(
				DraftMode.ADJUST_CLIPS,
				onConfirm = {
					val soundTrack = viewModel.getMusicTracks(MusicEffectType.CAMERA_TRACK).firstOrNull()
					viewModel.discardChanges()
					viewModel.finishEditing()
					callback?.onEditorOpenTrimmer(
						surfaceParams,
						soundTrack,
						viewModel.aspectSettings
					)
				}
			)
		}

		override fun onGalleryClicked() {
			viewModel.pausePlayback()
			callback?.onEditorOpenGallery()
		}

		override fun onEffectChangeConfirmed(mode: Int) {
			when (mode) {
				// Mode 1000 runs the stored selectedMask through applyCheckableEffect with both
				// flags false. Modes 1001, 2001 and 2002 discard the pending effect changes. Every
				// mode then resumes playback.
				1000 -> applyCheckableEffect(CheckableArEffect(viewModel.selectedMask, false, false))

				1001, 2001, 2002 -> viewModel.discardEffectsChanges()
			}

			viewModel.resumePlayback()
		}

		override fun onTimelineSeek(positionMs: Int) {
			viewModel.seekTo(positionMs)
		}

		override fun onEffectConfirmed(mode: Int) {
			// The same four modes commit the overlay's effect history. Any mode then gets a pause
			// followed by a resume.
			if (mode == 1000 || mode == 1001 || mode == 2001 || mode == 2002) {
				viewModel.applyEffectsChanges(mode, editorOverlayView.videoEffectsHistory)
			}

			viewModel.pausePlayback()
			viewModel.resumePlayback()
		}

		override fun onMusicSelected(autoCutTrack: Track) {
			viewModel.selectAutoCutTrack(autoCutTrack)
		}

		override fun onStickersClicked() {
			viewModel.pausePlayback()
			showFenneNor(FenneNor.StickerEffect::class)
		}

		override fun onPlaybackStopped() {
			viewModel.stopPlayback()
		}

		override fun onCoverClicked() {
			viewModel.pausePlayback()
			callback?.onEditorOpenCover(surfaceParams)
		}

		override fun onBackViewClicked() {
			callback?.onEditorClose()
		}

		override fun onBackClicked() {}

		override fun onNextClicked() {
			// Export runs on the current video ranges.
			viewModel.startExport(surfaceParams.data)
		}

		override fun onUndoClicked() {
			viewModel.cancelEffectsChanges()
		}

		override fun onMusicDeleteClicked() {}

		// The AutoCut button opens the overlay's AutoCut music panel.
		override fun onAutoCutClicked() {
			viewModel.pausePlayback()
			// Playback is paused before the overlay switches to state 109.
			editorOverlayView.setState(109)
		}

		override fun onAutoCutCancelled() {}

		override fun onEffectTypeSelected(effectType: Int) {
			viewModel.pausePlayback()
			// Playback is paused before effects of the chosen type load.
			viewModel.loadEffects(effectType)
		}

		// The board has no size until it is laid out; the thumbs then take the strip's default.
		override fun getPlaybackSpeed(): Float =
			viewModel.getVideoSize().let { if (it.height > 0) it.width.toFloat() / it.height else 1.25f }

		override fun onIntensityChanged(confirmedProgress: Float) {}

		override fun onInteractionsClicked() {
			viewModel.pausePlayback()
			showFenneNor(FenneNor.InteractionEffect::class)
		}
	}

	private fun showFenneNor(
		c: KClass<out FenneNor>,
		fenneNor: FenneNor? = null,
		shouldHideRecv: Boolean = false,
	) {
		// The fragment is wrapped in a WeakReference, so the handler holds no strong reference to
		// it. With no effect given, the handler opens the editor for the class c without one.
		val effect = viewModel.fenneNorHandler
		val view = WeakReference<Fragment>(this)
		effect.applyFenneNor(view, c, fenneNor, surfaceParams, shouldHideRecv)
	}

	private val backPressedCallback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			// When handleBackPressed does not consume the press, the callback disables itself
			// before asking the activity again. Otherwise activity.onBackPressed would dispatch
			// straight back into this enabled callback.
			if (!handleBackPressed()) {
				isEnabled = false
				activity?.onBackPressed()
			}
		}
	}

	private val actionEffectListener = object : EffectListener {

		override fun onSelected(effect: EffectItem) {
			// Selecting an item removes it as a checkable effect in the view model.
			viewModel.removeCheckableEffect(effect)
		}

		override fun onRemoved(effect: EffectItem) {
			// Nothing happens while the view model refuses new effects. Otherwise the item type
			// picks a resolver. For example, type 2002 whose provider yields a TransitionEffect
			// marks the timeline in the item's colour and is applied. Unknown types and unresolved
			// providers apply nothing.
			if (!viewModel.canApplyEffect()) {
				return
			}

			val arEffect = when (effect.type) {
				1001 -> resolveTextEffect(effect)
				2001 -> resolveOverlayEffect(effect)
				2002 -> resolveTransitionEffect(effect)
				else -> null
			}
			if (arEffect != null) {
				viewModel.applyArEffect(arEffect)
			}
		}

		override fun onDownloaded(effect: EffectItem) {
			// A finished download stops any effect applying that is running.
			if (effectApplying) {
				viewModel.stopEffectApplying()
			}
		}
	}

	/**
	 * An explicit colour wins, then the item's colour resource, then the default effect colour.
	 */
	private fun getEffectColor(effect: EffectItem): Int =
		effect.color ?: ContextCompat.getColor(
			requireContext(),
			effect.colorRes ?: R.color.effect_default_color
		)

	private fun resolveTextEffect(checkableEffect: EffectItem): ArEffect? {
		// A missing provider or a null result gives null. A VisualEffect marks the timeline in the
		// item's colour and is returned. Any other type is logged and dropped.
		return when (val arEffect = checkableEffect.provider?.provide()) {
			null -> null
			is VisualEffect -> {
				editorOverlayView.applyTimelineEffect(getEffectColor(checkableEffect))
				arEffect
			}

			else -> {
				Log.w("EditorFragment", "Not supported effect $checkableEffect")
				null
			}
		}
	}

	private fun resolveTransitionEffect(checkableEffect: EffectItem): ArEffect? {
		// Like resolveTextEffect, but only a TransitionEffect is accepted.
		return when (val arEffect = checkableEffect.provider?.provide()) {
			null -> null
			is TransitionEffect -> {
				editorOverlayView.applyTimelineEffect(getEffectColor(checkableEffect))
				arEffect
			}

			else -> {
				Log.w("EditorFragment", "Not supported effect $checkableEffect")
				null
			}
		}
	}

	private fun resolveOverlayEffect(checkableEffect: EffectItem): ArEffect? {
		// Accepts only a VisualEffect, the same check as resolveTextEffect.
		return when (val arEffect = checkableEffect.provider?.provide()) {
			null -> null
			is VisualEffect -> {
				editorOverlayView.applyTimelineEffect(getEffectColor(checkableEffect))
				arEffect
			}

			else -> {
				Log.w("EditorFragment", "Not supported effect $checkableEffect")
				null
			}
		}
	}

	private fun showError(e: Exception) {
		editorParentView.showSnackbar(getErrorMessage(e))
	}

	private fun getErrorMessage(e: Exception): String {
		// The network check comes first, so a network-caused EffectNotFoundException still shows
		// the network message. An unmatched exception shows its own message, or the unknown-error
		// text when it has none.
		if (e.isNetworkError()) {
			return getString(R.string.exception_msg_network_unavailable)
		}
		return when (e) {
			is EffectsStatusException, is EffectNotFoundException -> getString(R.string.exception_msg_mask_is_not_found)
			is NoSpaceLeftException -> getString(R.string.exception_msg_no_space_left)
			is EffectNotAvailableException -> getString(R.string.exception_msg_mask_is_not_available)
			is ServerNotAvailableException -> getString(R.string.exception_msg_server_is_not_available)
			else -> e.message ?: getString(R.string.exception_msg_unknown_error)
		}
	}

	private fun showConfirmationDialog(
		type: ConfirmationDialogType,
		onConfirm: () -> Unit = {},
		onCancel: () -> Unit = {},
	) {
		// The dialog goes through the child fragment manager with a weak context. Both listeners
		// default to no-ops, so a caller may pass only onConfirm.
		viewModel.dialogProvider.show(
			WeakReference(requireContext()),
			childFragmentManager,
			type,
			onConfirmListener = onConfirm,
			onCancelListener = onCancel,
		)
	}

	private fun showDraftsPopup(
		onDiscard: () -> Unit,
		onSave: () -> Unit,
	) {
		// The popup is anchored on the overlay's back view inside the fragment's root view. Its
		// discard and save actions are the lambdas from handleBackPressed.
		viewModel.draftsPopup.createPopup(
			requireView(),
			editorOverlayView.editorBackView,
			onDiscard,
			onSave,
		)
	}

	private fun showNoSpaceLeftMessage() {
		editorParentView.showSnackbar(getString(R.string.err_no_space_left))
	}

	private fun observeData() {
		viewModel.colorEffects.nonNull().observe(viewLifecycleOwner) { effects ->
			editorOverlayView.setColorEffects(effects)
		}

		// An error is shown only when getContentIfNotHandled returns content for the event.
		viewModel.errorEvent.observe(viewLifecycleOwner, Observer<Event<Exception>> { event ->
			event?.getContentIfNotHandled()?.let {
				showError(it)
			}
		})

		// The overlay is told it is playing for every state except PAUSED and
		// USER_TRACKING_TIMELINE. For example, PAUSED gives false.
		viewModel.playbackState.nonNull().observe(viewLifecycleOwner) { state ->
			editorOverlayView.updatePlaybackState(
				state != PlaybackState.PAUSED && state != PlaybackState.USER_TRACKING_TIMELINE
			)
		}

		// Stored masks are put back once the mask list is known; observing keeps that wait running.
		viewModel.effectListener.observe(viewLifecycleOwner) {}

		// The mask list arrives after the overlay is set up; the mask button follows it.
		viewModel.arEffectHandler.effectItems.observe(viewLifecycleOwner) {
			editorOverlayView.setSupportsMaskEffects(viewModel.supportsMaskEffects() && !editorArgs.hasOnlyImages && editorArgs.isMaskSupported)
		}

		viewModel.uiState.nonNull().observe(viewLifecycleOwner) { state ->
			editorOverlayView.updateActionsState(state)
		}

		viewModel.thumbsMeta.nonNull().observe(viewLifecycleOwner) { meta ->
			editorOverlayView.setThumbsMeta(meta)
		}

		// Thumbnails are collected only while the view lifecycle is at least STARTED, and the safe
		// call skips updates once the synthetic view is gone.
		viewLifecycleOwner.lifecycleScope.launchWhenStarted {
			viewModel.thumbnails.collect { thumbs ->
				editorOverlayView?.setThumbs(thumbs)
			}
		}

		// The progress marker always moves. The timeline effect is stretched to the new position
		// only while an effect is being applied.
		viewModel.playbackPosition.nonNull().observe(viewLifecycleOwner) { positionMs ->
			editorOverlayView.setProgressPosition(positionMs)
			if (effectApplying) {
				editorOverlayView.updateTimelineEffect(positionMs)
			}
		}

		// The old flag is read before it is overwritten. Going from an id to null clears the
		// timeline effects; for example, id then null clears, while null then null leaves them
		// alone.
		viewModel.applyingEffectId.observe(viewLifecycleOwner) { uuid ->
			if (effectApplying && uuid == null) {
				editorOverlayView.clearTimelineEffects()
			}
			effectApplying = uuid != null
			editorOverlayView.setEffectApplying(uuid != null)
		}

		viewModel.videoDuration.nonNull().observe(viewLifecycleOwner) { durationMs ->
			editorOverlayView.setDuration(durationMs)
		}

		viewModel.effectsApplied.nonNull().observe(viewLifecycleOwner) { applied ->
			editorOverlayView.setUndoVisible(applied)
		}

		viewModel.effectsData.nonNull().observe(viewLifecycleOwner) { effectsData ->
			editorOverlayView.setEffects(effectsData)
		}

		viewModel.effectsHistory.nonNull().observe(viewLifecycleOwner) { history ->
			editorOverlayView.setEffectsHistory(history)
		}

		viewModel.noSpaceLeftEvent.nonNull().observe(viewLifecycleOwner) { event ->
			if (event.getContentIfNotHandled() != null) {
				showNoSpaceLeftMessage()
			}
		}

		viewModel.playerErrorEvent.nonNull().observe(viewLifecycleOwner, Observer<Event<PlayerError>> { event ->
			event?.getContentIfNotHandled()?.let {
				showSaveError(it)
			}
		})

		// An unhandled event hides the editor options and asks the host to open export.
		viewModel.editorEvent.nonNull().observe(viewLifecycleOwner) { event ->
			if (event.getContentIfNotHandled() != null) {
				editorOverlayView.hideEditorOptions(true)
				callback?.onEditorExport()
			}
		}

		viewModel.screenViewport.nonNull().observe(viewLifecycleOwner) {
			editorOverlayView.screenViewport = it
		}

		viewModel.actionEvent.nonNull().observe(viewLifecycleOwner, Observer<Event<EditorViewModel.Action>> { event ->
			event?.getContentIfNotHandled()?.let {
				handleEvent(it)
			}
		})

		// Save states are collected only while resumed, so a Done state waits for resume before
		// closing the host.
		viewLifecycleOwner.lifecycleScope.launchWhenResumed {
			viewModel.saveState.collect { state ->
				updateSaveState(state)
			}
		}

		viewModel.autoCutMusicState.nonNull().observe(viewLifecycleOwner) { state ->
			when {
				state == AutoCutMusicState.Empty -> {
					editorOverlayView.setAutoCutMusicLoadingState(false)
					editorOverlayView.setAutoCutMusicErrorState(true)
					editorOverlayView.setMusicList(emptyList())
				}

				state == AutoCutMusicState.Loading -> {
					editorOverlayView.setAutoCutMusicErrorState(false)
					editorOverlayView.setAutoCutMusicLoadingState(true)
					editorOverlayView.setMusicList(emptyList())
				}

				state is AutoCutMusicState.Success -> {
					editorOverlayView.setAutoCutMusicErrorState(false)
					editorOverlayView.setAutoCutMusicLoadingState(false)
					editorOverlayView.setMusicList(state.listOfTracks)
				}
			}
		}
	}

	private fun applyOverlayState(state: EditorViewModel.OverlayState) {
		editorOverlayView.applyState(state)
	}

	private fun showSaveError(error: PlayerError) {
		// Playback and Internal errors map straight to messages. An EffectFailed during applying
		// first clears the flag, puts the overlay's own effect history back and drops the failed
		// effect id. In every case the snackbar is shown.
		val message = when (error) {
			is PlayerError.Playback -> getString(R.string.err_video_playback)
			is PlayerError.Internal -> getString(R.string.err_effect_applying)
			is PlayerError.EffectFailed -> {
				if (effectApplying) {
					effectApplying = false
					editorOverlayView.setEffectsHistory(editorOverlayView.videoEffectsHistory)
					viewModel.removeFailedEffect(error.effectId)
				}
				getString(R.string.err_effect_applying)
			}
		}
		editorParentView.showSnackbar(message)
	}

	private fun updateSaveState(saveState: EditorViewModel.SaveState) {
		// Saving and Saved show and hide the saving loader. Preparing or Loading and Prepared or
		// Loaded do the same for the loading loader. Done completes the save and closes the host,
		// in that order.
		when {
			saveState == EditorViewModel.SaveState.Saving -> {
				editorOverlayView.setWaitDialogVisible(true, LoaderMode.SAVING)
			}

			saveState == EditorViewModel.SaveState.Saved -> {
				editorOverlayView.setWaitDialogVisible(false, LoaderMode.SAVING)
			}

			saveState == EditorViewModel.SaveState.Done -> {
				viewModel.onSaveCompleted()
				callback?.onEditorClose()
			}

			saveState == EditorViewModel.SaveState.Preparing ||
				saveState == EditorViewModel.SaveState.Loading -> {
				editorOverlayView.setWaitDialogVisible(true, LoaderMode.LOADING)
			}

			saveState == EditorViewModel.SaveState.Prepared ||
				saveState == EditorViewModel.SaveState.Loaded -> {
				editorOverlayView.setWaitDialogVisible(false, LoaderMode.LOADING)
			}
		}
	}

	private fun handleEvent(action: EditorViewModel.Action) {
		// ShowDialog goes through the same confirmation helper the fragment uses. DoActionNext
		// runs its lambda at once.
		when (action) {
			is EditorViewModel.Action.ShowDialog -> showConfirmationDialog(
				action.type,
				action.onConfirm,
				action.onCancel,
			)

			is EditorViewModel.Action.DoActionNext -> action.action.invoke()
		}
	}

	/**
	 * An effect that arrives unchecked is applied as the mask; one that arrives checked, or the
	 * default entry (no name), removes the current mask. The checked state is recorded first.
	 */
	private fun applyCheckableEffect(checkableArEffect: CheckableArEffect) {
		viewModel.setCheckedEffect(checkableArEffect)
		if (!checkableArEffect.isChecked && checkableArEffect.effect.name.isNotEmpty()) {
			viewModel.applyMaskEffect(checkableArEffect.effect)
		} else {
			viewModel.removeMaskEffect()
		}
	}
}
