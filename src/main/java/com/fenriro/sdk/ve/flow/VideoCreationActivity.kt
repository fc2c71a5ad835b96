package com.fenriro.sdk.ve.flow

import app.editor3.ConfirmationDialogType
import app.export3.ExportResult
import android.content.Intent
import android.net.Uri
import app.export3.ExportParams2
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelLazy
import analytics.AnalyticsDispatcher
import app.blur.editor.BlurEffectEditorFragment
import app.camera2.CameraFragment
import app.cover.ExtendedCoverImageFragment
import app.draft.R
import app.draft.VideoCreationViewModel
import app.draft.findEditorFragment
import app.draft.findTrimmerFragment
import app.draft2.Draft
import app.draft2.ImportListener
import app.draft2.OnDraftResultHandler
import app.draft2.TrackData
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import app.editor3.EditorArgs
import app.editor4.EffectActionHandler
import app.effects.media.ConfirmDialogAction
import app.effects.media.GalleryMode
import app.json.AudioSourceListener
import app.media.VideoDetails
import app.picker.ui.VideoTrimmerFragment
import app.session.CameraSessionType
import app.ui.CameraPermissionRequestHandler
import app.ui.ContentPicker
import app.ui.GalleryPermissionRequestHandler
import app.ui.LoadingListener
import app.ui.RequestResultListener
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRangeList
import app.video.VideoRecordRange
import app.video.containsPipRange
import app.video.toVideoRecord
import autocut2.AutoCutFragment
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import com.fenriro.sdk.veui.domain.LoadingType
import com.fenriro.sdk.veui.domain.effects.FenneNor
import editor.EditorFragment
import editor.analytics.EditorEvent
import interaction.InteractionBottomSheet
import files.hasPermissions
import files.requiredPermissions
import files.setVisible
import files.showFragment
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import music.MusicEditorParams
import music.MusicTrack

/**
 * Hosts the editor screens in one fragment container; the screen to begin on comes from the
 * intent extra EXTRA_SCREEN (an EditorScreen), CAMERA when absent.
 */
class VideoCreationActivity : AppCompatActivity(), CameraPermissionRequestHandler, GalleryPermissionRequestHandler,
    CameraFragment.OnActionCallback, ImportListener, OnDraftResultHandler, VideoTrimmerFragment.ActionCallback,
    EditorFragment.OnActionCallback, EffectActionHandler, AutoCutFragment.OnActionCallback, RequestResultListener,
    AudioSourceListener {

    sealed class ViewState {
        object Idle : ViewState()
        data class ImportVideo(val progress: Int) : ViewState()
        data class ExportVideo(val progress: Int) : ViewState()
    }

    @OptIn(KoinInternalApi::class)
    val viewModel: VideoCreationViewModel by ViewModelLazy(
        VideoCreationViewModel::class,
        ViewModelStoreProvider(this),
        ViewModelFactoryProvider(this, null, null, getKoinScope())
    )

    var viewState: ViewState by StateChangeObserver(ViewState.Idle, this)

    /** The gallery mode of the clips being processed: AUTOCUT clips go to the AutoCut screen, others to the trimmer. */
    private var importMode = GalleryMode.NORMAL

    /** The gallery or drafts the flow began on handed on its pick: false until its next screen shows, then true. */
    private var firstHandedOn: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_creation)
        intent.extras?.let(viewModel::initCaptionsFromExtras)
        val screen = intent.getSerializableExtra(EXTRA_SCREEN) as? EditorScreen ?: EditorScreen.getDefault()
        // Leaving the first screen (a restored screen stands on the back stack too) leaves the flow;
        // a gallery or drafts begun on that handed on its pick comes back once its screens are left.
        supportFragmentManager.addOnBackStackChangedListener {
            when {
                supportFragmentManager.backStackEntryCount > 0 || supportFragmentManager.findFragmentById(R.id.fragmentContainer) != null -> if (firstHandedOn == false) firstHandedOn = true
                firstHandedOn == true -> { firstHandedOn = null; showScreen(screen) }
                firstHandedOn == null -> finish()
            }
        }
        viewModel.sessionManager.getSessionState().observe(this) { event ->
            event.getContentIfNotHandled()?.let { state ->
                val restore = PopFragmentsAction(state.session, state.entryPoint, this)
                // With nothing saved the flow begins on its first screen; a draft the user opened is
                // restored at once, the last session only if the user wants it back.
                when {
                    state.session.isEmpty() -> showScreen(EditorScreen.getDefault())
                    state.forceRestore -> restore()
                    else -> viewModel.confirmationDialogProvider.show(WeakReference(this), supportFragmentManager, ConfirmDialogAction.RESTORE,
                        onConfirmListener = restore, onCancelListener = DiscardRestoreAction(this))
                }
            }
        }
        viewModel.getProcessingState().observe(this) { event ->
            when (val state = event.getContentIfNotHandled()) {
                is VideoCreationViewModel.ProcessingState.InProgress -> viewState = ViewState.ImportVideo(state.progress)
                is VideoCreationViewModel.ProcessingState.Success -> {
                    viewState = ViewState.Idle
                    when (importMode) {
                        GalleryMode.AUTOCUT -> show(AutoCutFragment.newInstance(state.videoRangeList, false), "AutoCutFragment")
                        // Clips added from the open trimmer join its clips.
                        GalleryMode.ADD_TO_TRIMMER -> findTrimmerFragment()?.setSelectedRanges(state.videoRangeList.ranges)
                        else -> showTrimmer(state.videoRangeList, viewModel.cameraAudioTrack)
                    }
                }
                // An import that failed (not one the user cancelled) may be tried again; giving up, or
                // cancelling on the import sheet, leaves the camera idle, or shows the gallery the flow began on again.
                is VideoCreationViewModel.ProcessingState.Failure -> {
                    viewState = ViewState.Idle
                    val giveUp = { if (firstHandedOn == false) { firstHandedOn = null; showScreen(screen) } else CameraResetAction(this)() }
                    if (!state.isCancelled) viewModel.confirmationDialogProvider.show(WeakReference(this), supportFragmentManager, ConfirmationDialogType.IMPORT_FAILED,
                        onConfirmListener = { viewModel.processSelectedResources(viewModel.selectedUris) }, onCancelListener = giveUp) else giveUp()
                }
                null -> {}
            }
        }
        // The export's progress shows in the loading sheet; a finished export is handed to the
        // ActionHandler, a failed one may be tried again.
        viewModel.exportState.observe(this) { state ->
            when (state) {
                is ExportResult.Progress -> viewState = ViewState.ExportVideo(state.percentage)
                is ExportResult.Success -> {
                    viewState = ViewState.Idle
                    ComponentResolver(this, null, null)().doAction(this, state)
                }
                is ExportResult.Error -> {
                    viewState = ViewState.Idle
                    viewModel.confirmationDialogProvider.show(WeakReference(this), supportFragmentManager, ConfirmationDialogType.EXPORT_INTERRUPTED,
                        onConfirmListener = { viewModel.retryExport(); onEditorExport() }, onCancelListener = { viewModel.retryExport(); exportStopped() })
                }
                is ExportResult.Stopped -> { viewState = ViewState.Idle; exportStopped() }
                else -> if (viewState is ViewState.ExportVideo) viewState = ViewState.Idle
            }
        }
        if (savedInstanceState == null) {
            showScreen(screen)
        }
    }

    private fun showScreen(screen: EditorScreen) {
        when (screen) {
            EditorScreen.CAMERA -> supportFragmentManager.showFragment(
                CameraFragment.newInstance(viewModel.cameraAudioTrack, null, CameraSessionType.NEW_SESSION, Bundle()),
                "CameraFragment",
                R.id.fragmentContainer,
                false
            )
            EditorScreen.DRAFTS -> viewModel.draftsContentProvider.launch(WeakReference(this), Intent(), IgnoreResultHandler.instance)
            EditorScreen.GALLERY -> if (!hasPermissions(requiredPermissions())) requestGalleryPermissions() else when (val request = viewModel.createMediaContentInput(this)) {
                is ContentPicker.PickerState.RequestUi ->
                    viewModel.handleMediaContentResult(WeakReference(this), request.intent) { viewModel.processSelectedResources(it) }
                is ContentPicker.PickerState.Content -> viewModel.processSelectedResources(request.content)
            }
            // The trimmer, editor and PiP screens need the saved session, so they are restored
            // from it.
            else -> viewModel.disableExportFlow(false)
        }
    }

    private fun show(fragment: Fragment, tag: String) =
        supportFragmentManager.showFragment(fragment, tag, R.id.fragmentContainer, true)

    private fun showTrimmer(videos: VideoRangeList, trackData: TrackData?, aspect: AspectSettings? = null) =
        show(VideoTrimmerFragment.newInstance(videos, trackData, false, aspect, enableRecordingWithoutMask = false), "VideoTrimmerFragment")

    private fun showEditor(videos: VideoRangeList, entryPoint: EditorScreen) {
        show(EditorFragment.newInstance(EditorArgs(videos, pipApplied = videos.containsPipRange, enableRecordingWithoutMask = false)), "EditorFragment")
        AnalyticsDispatcher.log(EditorEvent.VideoEditorOpened(entryPoint))
    }

    /** Back to the screen before, or out of the flow when this is the first. */
    private fun close() {
        if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack() else finish()
    }

    override fun onVideosRecorded(videos: List<VideoDetails>, audioTracks: TrackData?) {
        viewModel.addMediaItems(videos, audioTracks)
        showTrimmer(VideoRangeList(videos.map { it as? VideoRecordRange ?: toVideoRecord(it, it.imageSourceUri) }), audioTracks)
    }

    override fun onVideosRestored(videos: List<VideoDetails>, audioTrack: TrackData?) = onVideosRecorded(videos, audioTrack)

    override fun onReady() {}

    override fun onCameraSettingChanged(isGalleryOpened: Boolean) {}

    override fun onRecordingStateChanged(isRecording: Boolean) {}

    override fun onUrisSelected(mode: GalleryMode, uris: List<Uri>) {
        // The gallery closes with its result; a camera background picture is the camera's (no clips).
        supportFragmentManager.popBackStack("GalleryContainer", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (uris.isEmpty() || mode == GalleryMode.FEATURE_BACKGROUND) {
            // The camera under the gallery stopped its preview for it: it takes it back, with the
            // background picture picked.
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? CameraFragment)?.run {
                viewModel.startPreview()
                uris.firstOrNull()?.let(::loadVideoFromUri)
            }
            return
        }
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) firstHandedOn = false
        importMode = mode
        viewModel.processSelectedResources(uris)
    }

    override fun onDraftReady(draft: Draft) {
        supportFragmentManager.popBackStack("DraftsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) firstHandedOn = false
        viewModel.openDraft(draft, false)
    }

    override fun onTrimCompleted(ranges: List<VideoRecordRange>, trackData: TrackData?) {
        viewModel.addVideoRanges(ranges, trackData)
        showEditor(VideoRangeList(ranges), EditorScreen.TRIMMER)
    }

    override fun onCancelled() = close()

    override fun onRangesChanged() {}

    override fun onRetry() = requestGalleryPermissions()

    override fun onEditorOpenGallery() = showScreen(EditorScreen.GALLERY)

    override fun onEditorClose() = close()

    override fun onEditorOpenCover(surfaceParams: VideoRangeList) =
        show(ExtendedCoverImageFragment.newInstance(true), "ExtendedCoverImageFragment")

    override fun onEditorOpenTrimmer(surfaceParams: VideoRangeList, soundTrack: MusicTrack?, aspect: AspectSettings) =
        showTrimmer(surfaceParams, viewModel.cameraAudioTrack, aspect)

    override fun onEditorOpenOverlay(effect: FenneNor.InteractionEffect) =
        InteractionBottomSheet.newInstance().show(supportFragmentManager, "InteractionBottomSheet")

    override fun onEditorOpenAudio(isNewEditor: Boolean, musicParams: MusicEditorParams) =
        viewModel.musicEditorLauncher.onResult(R.id.fragmentContainer, WeakReference(this), musicParams)

    override fun onEditorOpenBlur(surfaceParams: VideoRangeList, blurEffect: FenneNor.BlurEffect?) =
        show(BlurEffectEditorFragment.newInstance(surfaceParams, blurEffect?.uuid), "BlurEffectEditorFragment")

    override fun onEditorDiscardAutoCut() = close()

    override fun onEditorExport() = viewModel.exportWithSettings(intent.extras)

    override fun onEditorOpenAspects(surfaceParams: VideoRangeList) = showTrimmer(surfaceParams, viewModel.cameraAudioTrack)

    override fun onDialogResult(fragment: Fragment, tag: String) = show(fragment, tag)

    override fun onEffectSelected(effect: KClass<out FenneNor>, rawEffect: FenneNor) {}

    override fun onSelectionConfirmed(videos: List<VideoRecordRange>) = showEditor(VideoRangeList(videos), EditorScreen.GALLERY)

    /** The music sheet's track goes to the screen that opened it (the camera or the music editor). */
    override fun onRequestResult(trackData: TrackData?) {
        (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? RequestResultListener)?.onRequestResult(trackData)
    }

    /** The cover screen's done and cancel both lead back to the editor. */
    override fun onAudioPicked(audioUri: Uri) {
        // The export takes the picture as its cover.
        viewModel.exportParamsHolder.player?.run {
            viewModel.exportParamsHolder.player =
                ExportParams2(audioUri, videoRangeList, effects, musicEffects, volume, size, aspectRatio, targetPreset)
        }
        close()
    }

    override fun onAudioCleared() = close()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant goes back to the screen that asked (the camera's or the trimmer's picker); from the start it opens the gallery,
        // and a refusal there ends the flow.
        if (requestCode == REQUEST_GALLERY_PERMISSIONS && hasPermissions(requiredPermissions()))
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? LoadingListener)?.onLoadingChanged(true) ?: showScreen(EditorScreen.GALLERY)
        else if (requestCode == REQUEST_GALLERY_PERMISSIONS && supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) finish()
    }

    override fun requestCameraPermissions() =
        ActivityCompat.requestPermissions(this, getCameraPermissions(), REQUEST_CAMERA_PERMISSIONS)

    override fun requestGalleryPermissions() =
        ActivityCompat.requestPermissions(this, requiredPermissions(), REQUEST_GALLERY_PERMISSIONS)

    private fun ensureSession() {
        if (!viewModel.hasSession()) {
            viewModel.updateSessionEntryPoint()
        }
    }

    private fun showContent() {
        findViewById<View>(R.id.fragmentContainer).setVisible(true)
    }

    private fun discardRestore() {
        viewModel.discardLastSessionAndCreateNew()
        showScreen(EditorScreen.getDefault())
    }

    private fun showEditorSession() {
        findViewById<BlurView>(R.id.videoCreationBlurView).setVisible(true)
        viewModel.loadingDialogProvider.show(supportFragmentManager, LoadingType.IMPORT) {
            viewModel.cancelAndPostResult(true)
        }
    }

    /** A stopped or given-up export brings the editor back: its player (the export released the players) built again. */
    private fun exportStopped() = findEditorFragment()?.onExportStopped(true)

    private fun handleImportFailure() {
        findViewById<BlurView>(R.id.videoCreationBlurView).setVisible(true)
        viewModel.loadingDialogProvider.show(supportFragmentManager, LoadingType.EXPORT) {
            viewModel.setSessionEntry(app.export3.ExportStopReason.CANCELLED_BY_USER)
        }
    }

    companion object {
        const val EXTRA_SCREEN = "EXTRA_SCREEN"
        private const val REQUEST_CAMERA_PERMISSIONS = 1
        private const val REQUEST_GALLERY_PERMISSIONS = 2

        fun callEnsureSession(activity: VideoCreationActivity) = activity.ensureSession()

        fun callShowContent(activity: VideoCreationActivity) = activity.showContent()

        fun callDiscardRestoreAction(activity: VideoCreationActivity) = activity.discardRestore()

        fun callShowEditorSession(activity: VideoCreationActivity) = activity.showEditorSession()

        fun callHandleImportFailure(activity: VideoCreationActivity) = activity.handleImportFailure()
    }
}
