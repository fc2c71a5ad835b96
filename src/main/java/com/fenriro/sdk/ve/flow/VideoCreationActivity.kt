package com.fenriro.sdk.ve.flow

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelLazy
import app.camera2.CameraFragment
import app.draft.R
import app.draft.VideoCreationViewModel
import app.draft.findEditorFragment
import app.editor4.EffectActionHandler
import app.picker.ui.VideoTrimmerFragment
import app.session.CameraSessionType
import app.ui.CameraPermissionRequestHandler
import app.ui.ContentPicker
import app.ui.GalleryPermissionRequestHandler
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import com.fenriro.sdk.veui.domain.LoadingType
import com.fenriro.sdk.veui.domain.effects.FenneNor
import files.requiredPermissions
import files.setVisible
import files.showFragment
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * Hosts the editor screens in one fragment container; the screen to begin on comes from the
 * intent extra EXTRA_SCREEN (an EditorScreen), CAMERA when absent.
 */
class VideoCreationActivity : AppCompatActivity(), CameraPermissionRequestHandler, GalleryPermissionRequestHandler, EffectActionHandler {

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_creation)
        intent.extras?.let(viewModel::initCaptionsFromExtras)
        val screen = intent.getSerializableExtra(EXTRA_SCREEN) as? EditorScreen ?: EditorScreen.getDefault()
        viewModel.sessionManager.getSessionState().observe(this) { event ->
            event.getContentIfNotHandled()?.let { PopFragmentsAction(it.session, it.entryPoint, this).invoke() }
        }
        viewModel.getProcessingState().observe(this) { event ->
            when (val state = event.getContentIfNotHandled()) {
                is VideoCreationViewModel.ProcessingState.InProgress -> viewState = ViewState.ImportVideo(state.progress)
                is VideoCreationViewModel.ProcessingState.Success -> {
                    viewState = ViewState.Idle
                    supportFragmentManager.showFragment(
                        VideoTrimmerFragment.newInstance(state.videoRangeList, viewModel.cameraAudioTrack, false, enableRecordingWithoutMask = false),
                        "VideoTrimmerFragment",
                        R.id.fragmentContainer,
                        true
                    )
                }
                is VideoCreationViewModel.ProcessingState.Failure -> viewState = ViewState.Idle
                null -> {}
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
            EditorScreen.GALLERY -> when (val request = viewModel.createMediaContentInput(this)) {
                is ContentPicker.PickerState.RequestUi ->
                    viewModel.handleMediaContentResult(WeakReference(this), request.intent) { viewModel.processSelectedResources(it) }
                is ContentPicker.PickerState.Content -> viewModel.processSelectedResources(request.content)
            }
            // The trimmer, editor and PiP screens need the saved session, so they are restored
            // from it.
            else -> viewModel.disableExportFlow(false)
        }
    }

    override fun onDialogResult(fragment: Fragment, tag: String) =
        supportFragmentManager.showFragment(fragment, tag, R.id.fragmentContainer, true)

    override fun onEffectSelected(effect: KClass<out FenneNor>, rawEffect: FenneNor) = Unit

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
        viewModel.loadingDialogProvider.show(supportFragmentManager, LoadingType.EXPORT_DRAFT) {
            viewModel.cancelAndPostResult(true)
        }
    }

    private fun handleImportFailure() {
        findViewById<BlurView>(R.id.videoCreationBlurView).setVisible(true)
        viewModel.loadingDialogProvider.show(
            supportFragmentManager,
            LoadingType.EXPORT_DRAFT,
            DismissAction(viewState, findEditorFragment())
        )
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
