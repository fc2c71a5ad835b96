package com.fenriro.android.sdk.camera

import app.camera2.CameraScreen
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import app.camera2.CameraFragment
import app.camera2.VideoRecordingState
import app.config.startBehindTestLicence
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import files.requiredPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.util.concurrent.TimeUnit

/**
 * The camera screen from the start: its preview surface starts the SDK's pipeline (render thread,
 * camera thread, Camera2). Robolectric has no EGL display and no camera device, so the render
 * thread's set-up fails; the manager reports it through the screen's listener and the screen
 * stays usable.
 */
@RunWith(RobolectricTestRunner::class)
class CameraSdkTest {
    @After
    fun stop() = stopKoin()

    @Test
    fun previewSurfaceStartsThePipelineWhoseFailureTheScreenRecoversFrom() {
        val camera = CameraScreen().start(phone = false)

        // The window system's part: the preview's surface is created.
        val holder = shadowOf(camera.requireView().findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val errors = camera.viewModel.getRecordingErrorEvent()
        val deadline = System.currentTimeMillis() + 10_000
        while (errors.value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        val error = errors.value?.peekContent()
        assertNotNull(error)
        assertTrue(error!!.stackTrace.any { it.className == RenderThread::class.java.name })
        assertEquals(VideoRecordingState.Idle, camera.viewModel.videoState)

        val record = camera.requireView().findViewById<View>(R.id.cameraOverlayRecordBtn)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(record.performClick())
        ShadowLooper.idleMainLooper()
        assertEquals(VideoRecordingState.Idle, camera.viewModel.videoState)
        assertFalse(record.isActivated)
        assertTrue(record.isEnabled)
    }
}
