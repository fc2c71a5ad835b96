/*
 * Robolectric tests of the camera view model's length rules, driven by tapping the record button
 * on a real CameraScreen. Before the screen starts, start() builds an EditorConfig with a short
 * total length and registers it in Koin, so the view model reads that config. The tests then read
 * clip lengths through clips() and compare them with the config's limits. In each test, start()
 * has to run before any of the helpers, because camera is lateinit.
 */
package app.camera2

import app.camera.TimerEntry
import app.camera.domain.MaxDurationReachedException
import app.config.SurfaceWithFrame
import app.json.EditorConfig
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import resources.R

/**
 * The rules of the camera screen's view model behind its record button: the button is tapped on
 * the screen, and the phone's camera records through the program's pipeline. The host's config
 * allows a few seconds in all, so a take reaches the limits in real time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceWithFrame::class, PhoneCamera.SensorSession::class, PhoneCamera.SensorImage::class, PhoneCamera.EncoderCodec::class,
    PhoneCamera.DeviceEgl::class, PhoneCamera.DeviceEglExt::class, PhoneCamera.DeviceMuxer::class])
class CameraViewModelTest {

    private val screen = CameraScreen()
    private lateinit var camera: CameraFragment
    private lateinit var config: EditorConfig
    /**
     * A getter, so it reads the view model of whichever fragment start() last set.
     */
    private val viewModel get() = camera.viewModel

    private fun start(maxDurationMs: Long = 4_000) {
        // slideDurationMs is 1,000 ms. minDurationMs keeps its default, and the tests read it back
        // from config.
        config = EditorConfig(maxDurationMs = maxDurationMs, slideDurationMs = 1_000)
        // The module's single returns this same config object, so the tests and the view model see
        // the same limits.
        camera = screen.start { loadKoinModules(module { single { config } }) }
    }

    private fun tapRecord() = camera.tap(R.id.cameraOverlayRecordBtn)

    private fun clips() = viewModel.getRecordedVideos().getRecords().map { it.durationMs }

    @After
    fun stop() = screen.stop()

    @Test
    fun recordingStopsAtTheMaxDurationAndKeepsTheClip() {
        start()
        tapRecord()
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        waitLive("the stop at the limit") { viewModel.videoState == VideoRecordingState.Idle && clips().isNotEmpty() }
        // It ends with the frame that reaches the limit (frames come every 33 ms or later on a busy machine).
        assertTrue(clips().single() in config.maxDurationMs - 100..config.maxDurationMs + 300)
    }

    @Test
    fun recordedClipsMayNotPassMaxMinusMinDuration() {
        start()
        camera.record(config.minDurationMs)
        assertTrue(viewModel.canRecordMore())
        assertNull(viewModel.getLimitErrorEvent().value)

        // The second take stops where the limit is.
        tapRecord()
        waitLive("the stop at the limit") { viewModel.videoState == VideoRecordingState.Idle && clips().size == 2 }
        // After a take of the shortest length and one cut at the limit, the sum must go past max
        // minus min. That is why the next tap starts nothing.
        assertTrue(clips().sum() > config.maxDurationMs - config.minDurationMs)
        tapRecord()
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        // The refused tap leaves the state Idle and sets a MaxDurationReachedException event.
        assertTrue(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)
    }

    @Test
    fun stopBeforeMinDurationWaitsUntilIt() {
        start()
        tapRecord()
        waitLive("500 ms") { (viewModel.getRecordingProgressLive().value ?: 0) > 500 }
        tapRecord()
        // A stop at 500 ms, before the shortest length, leaves the take recording.
        assertEquals(VideoRecordingState.Recording, viewModel.videoState)
        waitLive("the clip") { viewModel.videoState == VideoRecordingState.Idle && clips().isNotEmpty() }
        // The take ends with the frame at the shortest length.
        assertTrue(clips().single() > config.minDurationMs - 34)
    }

    @Test
    fun timerCountdownCancelsOnClickAndStopsRecordingAtItsPosition() {
        start()
        (camera.view(R.id.recordModeTabLayout) as TabLayout).getTabAt(1)!!.view.performClick()
        viewModel.setTimerEntry(TimerEntry(3000))
        viewModel.startTimer(3000)
        assertEquals(VideoRecordingState.Timer, viewModel.videoState)
        // A tap while the timer runs cancels it, and the screen goes back to Idle.
        tapRecord()
        assertEquals(VideoRecordingState.Idle, viewModel.videoState)
        assertTrue(viewModel.getScreenStateLive().value is ScreenState.Idle)

        viewModel.startTimer(3000)
        waitLive("the recording") { viewModel.videoState == VideoRecordingState.Recording }
        waitLive("the stop at 3 s") { viewModel.videoState == VideoRecordingState.Idle && clips().isNotEmpty() }
        // With TimerEntry(3000) set, the take stops at about 3 s: 2,900 to 3,300 ms.
        assertTrue(clips().single() in 2900L..3300L)
    }

    @Test
    fun aCancelledTimerLeavesNoStopForTheNextTake() {
        start()
        (camera.view(R.id.recordModeTabLayout) as TabLayout).getTabAt(1)!!.view.performClick()
        viewModel.setTimerEntry(TimerEntry(3000))
        viewModel.startTimer(2000)
        tapRecord()
        // The first tap cancels the countdown and the second starts a plain take.
        tapRecord()
        waitLive("the stop at the limit") { viewModel.videoState == VideoRecordingState.Idle && clips().isNotEmpty() }
        // Past 3,900 ms, so the take was not cut at the timer's 3,000 ms stop.
        assertTrue(clips().single() > config.maxDurationMs - 100)
    }

    @Test
    fun photoNeedsRoomForOneSlide() {
        // A 3,000 ms limit leaves room after one short take for a single slide of 1,000 ms, and no
        // more.
        start(maxDurationMs = 3_000)
        camera.record(config.minDurationMs)
        (camera.view(R.id.recordModeTabLayout) as TabLayout).getTabAt(0)!!.view.performClick()
        tapRecord()
        waitLive("the photo") { viewModel.photoState == PhotoState.Idle && clips().size == 2 }
        assertFalse(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)

        tapRecord()
        // The second photo is refused: the state stays Idle and a limit error is set.
        assertEquals(PhotoState.Idle, viewModel.photoState)
        assertTrue(viewModel.getLimitErrorEvent().value?.peekContent() is MaxDurationReachedException)
    }
}
