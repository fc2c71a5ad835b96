package app.camera2

import android.content.Intent
import android.os.SystemClock
import android.view.View
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import app.json.EditorConfig
import org.koin.core.Koin
import app.config.startBehindTestLicence
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import files.requiredPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import resources.R

/**
 * The camera screen from the start, behind the test licence, used through its own views.
 */
@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {

    private lateinit var koin: Koin
    private var device: RecordingCamera? = null

    private fun startCamera(withDevice: Boolean = true): CameraFragment {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        koin = startBehindTestLicence()
        if (withDevice) device = RecordingCamera.install(koin)
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        val intent = Intent(application, VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.CAMERA)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single()
    }

    private fun CameraFragment.overlay(): CameraOverlayView = requireView().findViewById(R.id.cameraOverlayView)

    private fun CameraFragment.tap(id: Int) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(requireView().findViewById<View>(id).performClick())
        ShadowLooper.idleMainLooper()
    }

    @After
    fun stop() = stopKoin()

    private fun CameraFragment.view(id: Int): View = requireView().findViewById(id)

    @Test
    fun recordTapReachesTheSdkWhichHasNoCameraAndTheScreenRecovers() {
        val camera = startCamera(withDevice = false)
        repeat(2) {
            camera.tap(R.id.cameraOverlayRecordBtn)
            assertEquals(VideoRecordingState.Idle, camera.viewModel.videoState)
            val error = camera.viewModel.getRecordingErrorEvent().value
            assertTrue(error != null && error.getContentIfNotHandled() == null)
            error!!.markHandled()
            assertFalse(camera.view(R.id.cameraOverlayRecordBtn).isActivated)
            assertTrue(camera.view(R.id.cameraOverlayMasksBtn).isEnabled)
        }
    }

    @Test
    fun recordStopAndDeleteTheClip() {
        val camera = startCamera()
        val device = device!!
        camera.tap(R.id.cameraOverlayRecordBtn)
        assertEquals(VideoRecordingState.Recording, camera.viewModel.videoState)
        assertTrue(camera.view(R.id.cameraOverlayRecordBtn).isActivated)
        assertFalse(camera.view(R.id.cameraOverlayMasksBtn).isEnabled)

        device.record(koin.get<EditorConfig>().minDurationMs.toInt())
        camera.tap(R.id.cameraOverlayRecordBtn)
        assertEquals(VideoRecordingState.Idle, camera.viewModel.videoState)
        assertFalse(camera.view(R.id.cameraOverlayRecordBtn).isActivated)
        val clip = device.clip!!
        assertEquals(listOf(clip.toUri()), camera.viewModel.getRecordedVideos().getRecords().map { it.sourceUri })
        assertTrue(camera.view(R.id.cameraOverlayDeleteLastBtn).isShown)

        camera.tap(R.id.cameraOverlayDeleteLastBtn)
        val dialog = camera.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(camera.viewModel.getRecordedVideos().isEmpty())
        assertFalse(camera.view(R.id.cameraOverlayDeleteLastBtn).isShown)
        Thread.sleep(200)
        assertFalse(clip.exists())
    }
}
