package app.camera2

import app.audio.browser.waitUntil
import app.camera.TimerEntry
import app.camera.domain.MaxDurationReachedException
import app.json.EditorConfig
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import resources.R

/**
 * The rules of the camera screen's view model behind its record button: the button is tapped on
 * the screen, and the camera device reports progress and clips.
 */
@RunWith(RobolectricTestRunner::class)
class CameraViewModelTest {

    private val screen = CameraScreen()
    private lateinit var camera: CameraFragment
    private lateinit var config: EditorConfig
    private val viewModel get() = camera.viewModel
    private val device get() = screen.device!!

    private fun start() {
        camera = screen.start()
        config = screen.koin.get()
    }

    private fun tapRecord() = camera.tap(R.id.cameraOverlayRecordBtn)

    /** A clip of the given length: record, progress past the minimum, stop. */
    private fun record(durationMs: Long) {
        device.clipMs = durationMs
        tapRecord()
        device.record(0)
        device.record(config.minDurationMs.toInt())
        tapRecord()
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun recordingStopsAtTheMaxDurationAndKeepsTheClip() {
        start()
        tapRecord()
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        device.record(0)
        device.record(1000)
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        device.clipMs = config.maxDurationMs
        device.record(config.maxDurationMs.toInt())
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        assertEquals(listOf(config.maxDurationMs), viewModel.getRecordedVideos().getRecords().map { it.durationMs })
    }

    @Test
    fun recordedClipsMayNotPassMaxMinusMinDuration() {
        start()
        val room = config.maxDurationMs - config.minDurationMs
        record(room - 1)
        assertTrue(viewModel.canRecordMore())
        assertNull(viewModel.getLimitErrorEvent().value)

        record(1)
        assertEquals(room, viewModel.getRecordedVideos().getTotalDuration())
        tapRecord()
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        assertTrue(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)
    }

    @Test
    fun stopBeforeMinDurationWaitsAndStaleProgressIsIgnored() {
        start()
        tapRecord()
        device.record(config.maxDurationMs.toInt())
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        assertEquals(0, viewModel.getRecordingProgressLive().value)

        device.record(0)
        device.record(500)
        tapRecord()
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        ShadowLooper.idleMainLooper(config.minDurationMs - 500 - 1, TimeUnit.MILLISECONDS)
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        assertEquals(1, viewModel.getRecordedVideos().getRecords().size)
    }

    @Test
    fun timerCountdownCancelsOnClickAndStopsRecordingAtItsPosition() {
        start()
        (camera.view(R.id.recordModeTabLayout) as TabLayout).getTabAt(1)!!.view.performClick()
        record(1000)
        viewModel.setTimerEntry(TimerEntry(3000))
        viewModel.startTimer(4000)
        assertEquals(VideoRecordingState.Timer, viewModel.videoState)
        tapRecord()
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        assertTrue(viewModel.getScreenStateLive().value is ScreenState.Idle)

        viewModel.startTimer(4000)
        waitUntil("the recording") { viewModel.videoState == VideoRecordingState.Recording }
        device.record(0)
        device.record(2999)
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        device.record(3000)
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
    }

    @Test
    fun photoNeedsRoomForOneSlide() {
        start()
        record(config.maxDurationMs - config.slideDurationMs())
        (camera.view(R.id.recordModeTabLayout) as TabLayout).getTabAt(0)!!.view.performClick()
        tapRecord()
        waitUntil("the photo") { viewModel.photoState == PhotoState.Idle }
        assertFalse(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)

        (camera.view(R.id.recordModeTabLayout) as TabLayout).getTabAt(1)!!.view.performClick()
        record(1)
        (camera.view(R.id.recordModeTabLayout) as TabLayout).getTabAt(0)!!.view.performClick()
        tapRecord()
        assertEquals(PhotoState.Idle, viewModel.photoState)
        assertTrue(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)
    }
}
