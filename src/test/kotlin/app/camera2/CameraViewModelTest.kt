package app.camera2

import android.os.Bundle
import app.camera.domain.MaxDurationReachedException
import app.config.startBehindTestLicence
import app.json.EditorConfig
import camera.capture.CameraListener
import camera.capture.RecordedVideoInfo
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import pip.PictureInPictureSourceParams

/**
 * The camera screen's view model as CameraFragment gets it from Koin; the camera SDK's callbacks are
 * sent to the listener the view model hands the SDK.
 */
@RunWith(RobolectricTestRunner::class)
class CameraViewModelTest {

    private lateinit var config: EditorConfig

    private fun cameraViewModel(): CameraViewModel {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        val koin = startBehindTestLicence()
        config = koin.get()
        return koin.get { parametersOf(PictureInPictureSourceParams.DEFAULT, Bundle()) }
    }

    private val CameraViewModel.sdkListener: CameraListener
        get() = CameraViewModel::class.java.getDeclaredField("cameraListener")
            .apply { isAccessible = true }.get(this) as CameraListener

    private fun CameraViewModel.record(durationMs: Long) {
        onRecordButtonClicked()
        resumeRecording()
        sdkListener.onRecordingProgress(0)
        stopVideoRecording()
        sdkListener.onVideoRecorded(RecordedVideoInfo(File("clip.mp4"), null, durationMs, false))
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun recordingStopsAtTheMaxDurationAndKeepsTheClip() {
        val viewModel = cameraViewModel()
        viewModel.onRecordButtonClicked()
        assertEquals(VideoRecordingState.Preparing, viewModel.videoState)
        viewModel.resumeRecording()
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)

        viewModel.sdkListener.onRecordingProgress(0)
        viewModel.sdkListener.onRecordingProgress(1000)
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        viewModel.sdkListener.onRecordingProgress(config.maxDurationMs.toInt())
        assertEquals(VideoRecordingState.Stopping, viewModel.videoState)

        viewModel.sdkListener.onVideoRecorded(RecordedVideoInfo(File("clip.mp4"), null, config.maxDurationMs, false))
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        assertEquals(listOf(config.maxDurationMs), viewModel.getVideoDurationsLive().value?.peekContent())
    }

    @Test
    fun recordedClipsMayNotPassMaxMinusMinDuration() {
        val viewModel = cameraViewModel()
        val room = config.maxDurationMs - config.minDurationMs
        viewModel.record(room - 1)
        assertTrue(viewModel.canRecordMore())
        assertNull(viewModel.getLimitErrorEvent().value)

        viewModel.record(1)
        assertEquals(room, viewModel.getRecordedVideos().getTotalDuration())
        assertFalse(viewModel.canRecordMore())
        assertTrue(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)
        viewModel.onRecordButtonClicked()
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
    }

    @Test
    fun stopBeforeMinDurationWaitsAndStaleProgressIsIgnored() {
        val viewModel = cameraViewModel()
        viewModel.onRecordButtonClicked()
        viewModel.resumeRecording()
        viewModel.sdkListener.onRecordingProgress(config.maxDurationMs.toInt())
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        assertEquals(0, viewModel.getRecordingProgressLive().value)

        viewModel.sdkListener.onRecordingProgress(0)
        viewModel.sdkListener.onRecordingProgress(500)
        viewModel.onRecordButtonClicked()
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        ShadowLooper.idleMainLooper(config.minDurationMs - 500 - 1, TimeUnit.MILLISECONDS)
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(VideoRecordingState.Stopping, viewModel.videoState)
        viewModel.onRecordButtonClicked()
        assertEquals(VideoRecordingState.Stopping, viewModel.videoState)
    }

    @Test
    fun timerCountdownCancelsOnClickAndStopsRecordingAtItsPosition() {
        val viewModel = cameraViewModel()
        viewModel.setRecordMode(RecordMode.Video)
        viewModel.record(1000)
        viewModel.startTimer(4000)
        assertEquals(VideoRecordingState.Timer, viewModel.videoState)
        assertTrue(viewModel.getScreenStateLive().value is ScreenState.VideoTimer)
        viewModel.onRecordButtonClicked()
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        assertTrue(viewModel.getScreenStateLive().value is ScreenState.Idle)

        viewModel.startTimer(4000)
        viewModel.resumeRecording()
        viewModel.sdkListener.onRecordingProgress(0)
        viewModel.sdkListener.onRecordingProgress(2999)
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        viewModel.sdkListener.onRecordingProgress(3000)
        assertEquals(VideoRecordingState.Stopping, viewModel.videoState)
    }

    @Test
    fun photoNeedsRoomForOneSlideAndCapturesOnce() {
        val viewModel = cameraViewModel()
        viewModel.record(config.maxDurationMs - config.slideDurationMs())
        viewModel.setRecordMode(RecordMode.Photo)
        viewModel.onPhotoButtonClicked()
        assertEquals(PhotoState.Capturing, viewModel.photoState)
        assertTrue(viewModel.getScreenStateLive().value is ScreenState.PhotoCapture)
        viewModel.onPhotoButtonClicked()
        assertEquals(PhotoState.Capturing, viewModel.photoState)
        assertNull(viewModel.getLimitErrorEvent().value)

        viewModel.updateScreenState(ScreenState.Idle())
        viewModel.setRecordMode(RecordMode.Video)
        viewModel.record(1)
        viewModel.setRecordMode(RecordMode.Photo)
        viewModel.onPhotoButtonClicked()
        assertEquals(PhotoState.Idle, viewModel.photoState)
        assertTrue(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)
    }
}
