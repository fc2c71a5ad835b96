/*
 * Robolectric tests that drive the camera screen only through its views and check what follows in
 * the view model, on disk and on screen. Each test starts a CameraScreen, which hands back the
 * CameraFragment whose buttons are tapped. Progress and clips are then read from the fragment's
 * view model, and other screens are found by fragment tag. The shadows named in the Config
 * annotation replace the camera session, image, encoder, EGL and muxer classes while a test runs.
 * The screen is built with the test instance, started inside each test and stopped in the After
 * method, so no camera or thread outlives a test.
 */
package app.camera2

import android.media.MediaFormat
import android.hardware.camera2.CameraManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import android.media.MediaCrypto
import android.graphics.drawable.ColorDrawable
import android.view.Surface
import android.util.Size
import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.alvevo.manager.ArEffectsResourceManager
import app.audio.browser.waitUntil
import app.camera.TimerEntry
import app.ui.CounterAnimationView
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import androidx.fragment.app.DialogFragment
import app.json.EditorConfig
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import resources.R
import app.json.EditorArEffectHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.config.TestMediaStore
import app.effects.media.RecordingType
import app.json.EditorSession
import app.json.EditorSessionHelper
import app.picker.ui.VideoTrimmerFragment
import app.picker.ui.VideoTrimmerViewModel
import androidx.lifecycle.ViewModelProvider
import app.pip.PipSettingsDialog
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import org.robolectric.RuntimeEnvironment
import androidx.lifecycle.Lifecycle
import org.robolectric.annotation.Config
import app.config.SurfaceWithFrame

/**
 * The camera screen from the start, behind the test licence, used through its own views, on the
 * phone's camera.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceWithFrame::class, PhoneCamera.SensorSession::class, PhoneCamera.SensorImage::class, PhoneCamera.EncoderCodec::class,
    PhoneCamera.DeviceEgl::class, PhoneCamera.DeviceEglExt::class, PhoneCamera.DeviceMuxer::class])
/**
 * JUnit makes a new instance of this class for every test method, so each test gets its own
 * CameraScreen.
 */
class CameraScreenTest {

    private val screen = CameraScreen()
    /**
     * A getter, not a stored value: it is read again on every use, so after a restart it follows
     * whatever container the screen holds then.
     */
    private val koin get() = screen.koin
    /**
     * The shortest take the config allows; the tests record a little past it so a stop is never
     * held back to reach it.
     */
    private val minMs get() = koin.get<EditorConfig>().minDurationMs

    private fun startCamera(phone: Boolean = true) = screen.start(phone)

    /**
     * Throws ClassCastException if the view with that id is not a CameraOverlayView.
     */
    private fun CameraFragment.overlay(): CameraOverlayView = view(R.id.cameraOverlayView) as CameraOverlayView

    @After
    fun stop() = screen.stop()

    @Test
    fun recordTapReachesTheSdkWhichHasNoCameraAndTheScreenRecovers() {
        // The screen is started with false here, so the record tap has no camera behind it.
        val camera = startCamera(phone = false)
        // Run twice so the second pass shows that the first failure left the screen ready to try
        // again.
        repeat(2) {
            camera.tap(R.id.cameraOverlayRecordBtn)
            assertEquals(VideoRecordingState.Idle, camera.viewModel.videoState)
            val error = camera.viewModel.getRecordingErrorEvent().value
            // The error event must exist and its content must already have been taken, by the
            // screen's own observer, before the test reads it.
            assertTrue(error != null && error.getContentIfNotHandled() == null)
            error!!.markHandled()
            assertFalse(camera.view(R.id.cameraOverlayRecordBtn).isActivated)
            assertTrue(camera.view(R.id.cameraOverlayMasksBtn).isEnabled)
        }
    }

    @Test
    fun recordStopAndDeleteTheClip() {
        val camera = startCamera()
        camera.tap(R.id.cameraOverlayRecordBtn)
        assertEquals(VideoRecordingState.Recording, camera.viewModel.videoState)
        assertTrue(camera.view(R.id.cameraOverlayRecordBtn).isActivated)
        assertFalse(camera.view(R.id.cameraOverlayMasksBtn).isEnabled)
        // Photo cannot be chosen mid-take: the record-mode tabs are hidden.
        assertFalse(camera.view(R.id.recordModeTabLayout).isShown)

        // Recording past the shortest length first, so the stop tap that follows ends the take at
        // once.
        waitLive("the shortest take") { (camera.viewModel.getRecordingProgressLive().value ?: 0) > minMs }
        camera.tap(R.id.cameraOverlayRecordBtn)
        waitLive("the clip") { camera.viewModel.getRecordedVideos().getRecords().isNotEmpty() }
        assertEquals(VideoRecordingState.Idle, camera.viewModel.videoState)
        assertFalse(camera.view(R.id.cameraOverlayRecordBtn).isActivated)
        assertTrue(camera.view(R.id.recordModeTabLayout).isShown)
        val clip = File(camera.viewModel.getRecordedVideos().getRecords().single().sourceUri.path!!)
        assertTrue(clip.length() > 0)
        assertTrue(camera.view(R.id.cameraOverlayDeleteLastBtn).isShown)

        camera.tap(R.id.cameraOverlayDeleteLastBtn)
        // The delete button asks first; only the dialog's positive button removes the clip.
        val dialog = camera.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(camera.viewModel.getRecordedVideos().isEmpty())
        assertFalse(camera.view(R.id.cameraOverlayDeleteLastBtn).isShown)
        // The file is checked only after a short pause, so a removal that finishes after the click
        // still counts.
        Thread.sleep(200)
        assertFalse(clip.exists())
    }

    @Test
    fun aTakesProgressAndLengthAreItsFramesTimes() {
        val camera = startCamera()
        val started = System.nanoTime()
        // The wall clock is read before the take, so it bounds the take from above.
        val clip = camera.record(minMs)
        assertTrue(clip.durationMs > minMs)
        // The length must be under the wall time that passed. For example, if recording took 1,500
        // ms by the clock, the clip must be shorter than that, because its length is taken from
        // frame times and not from the clock.
        assertTrue(clip.durationMs < (System.nanoTime() - started) / 1_000_000)
    }

    @Test
    fun aTakeWithTheMicOffLastsAsLongAsItWasRecorded() {
        val camera = startCamera()
        // Muting before recording checks that a take with no audio track still gets its full
        // length.
        camera.tap(R.id.cameraOverlayMuteMicBtn)
        assertEquals(true, camera.viewModel.getMicMutedLive().value)
        assertTrue(camera.record(minMs).durationMs > minMs)
    }

    @Test
    fun aStopTappedAtOnceGivesATakeOfTheShortestLength() {
        val camera = startCamera()
        camera.tap(R.id.cameraOverlayRecordBtn)
        // The second tap comes before any frame time has passed. The take must still last at least
        // the shortest length, so the stop is held until then.
        camera.tap(R.id.cameraOverlayRecordBtn)
        waitLive("the clip") { camera.viewModel.videoState == VideoRecordingState.Idle && camera.viewModel.getRecordedVideos().getRecords().isNotEmpty() }
        assertTrue(camera.viewModel.getRecordedVideos().getRecords().single().durationMs >= minMs)
    }

    @Test
    fun aTakeStoppedBeforeItsFirstFrameEndsCleanly() {
        val camera = startCamera()
        // PhoneCamera.stall() is called before recording, so the take is stopped while no frame
        // has come yet.
        PhoneCamera.stall()
        camera.tap(R.id.cameraOverlayRecordBtn)
        assertEquals(VideoRecordingState.Recording, camera.viewModel.videoState)
        camera.tap(R.id.cameraOverlayRecordBtn)
        waitLive("the take's end") { camera.viewModel.videoState == VideoRecordingState.Idle }
        assertTrue(camera.viewModel.getRecordedVideos().isEmpty())
        assertFalse(camera.view(R.id.cameraOverlayRecordBtn).isActivated)
        // Processing must be back at Idle too, not only the record state; otherwise the screen
        // would stay blocked after this stop.
        assertEquals(ProcessingState.Idle, camera.viewModel.getProcessingState())
    }

    /** The names of the threads that an uncaught exception ends while [steps] run. */
    private fun threadsDiedDuring(steps: () -> Unit): List<String> {
        // Synchronized because the handler runs on each dying thread, not on the test thread.
        val died = Collections.synchronizedList(mutableListOf<String>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Only threads that have no handler of their own, and whose group does not handle the
        // exception, reach this default handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, _ -> died += thread.name }
        try {
            steps()
        } finally {
            // Restored in finally, so a failing step cannot leave the collecting handler in place
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        return died
    }

    @Test
    fun noEncoderThreadDiesAfterAStop() {
        val died = threadsDiedDuring {
            val camera = startCamera()
            // Three takes one after another, so the encoder threads of each stop get the chance to
            // end while the next take starts.
            repeat(3) { camera.record(minMs) }
            // The pause gives threads that end after the last stop time to die inside the window
            // being watched.
            Thread.sleep(200)
        }
        // Only threads whose name starts with EncoderThread count here; other deaths are not
        // checked.
        assertEquals(emptyList<String>(), died.filter { it.startsWith("EncoderThread") })
    }

    @Test
    fun aTapAfterTheCameraIsTakenAwayKillsNoThread() {
        val died = threadsDiedDuring {
            val camera = startCamera()
            // Another app takes the camera, then the user taps the preview to focus.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).triggerDisconnect()
            Thread.sleep(200)
            camera.tap(R.id.cameraOverlayGesturesView)
            // Runs the main looper for a second, so the work queued by the tap has run before the
            // check.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(200)
        }
        // Every thread counts here, not only the encoder ones.
        assertEquals(emptyList<String>(), died)
    }

    @Test
    fun nextHandsTheRecordedClipToTheTrimmer() {
        val camera = startCamera()
        val clip = camera.record(minMs)
        camera.tap(R.id.cameraOverlayNextBtn)
        val fragments = screen.activity.supportFragmentManager
        waitUntil("the trimmer") { fragments.findFragmentByTag("VideoTrimmerFragment")?.view != null }
        val trimmer = fragments.findFragmentByTag("VideoTrimmerFragment")!!
        // The trimmer's view model must hold exactly the one recorded clip, with the same uri and
        // length.
        assertEquals(listOf(clip.sourceUri to clip.durationMs), ViewModelProvider(trimmer)[VideoTrimmerViewModel::class.java].videoRangesOf.map { it.sourceUri to it.durationMs })
    }

    @Test
    fun startOverEmptiesTheScreen() {
        val camera = startCamera()
        val clip = File(camera.record(minMs).sourceUri.path!!)
        assertTrue(camera.view(R.id.cameraOverlayNextBtn).isEnabled)
        // The close button opens the reset dialog rather than leaving the screen.
        camera.tap(R.id.cameraOverlayCloseView)
        val dialog = camera.childFragmentManager.findFragmentByTag("CameraResetDialogFragment") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.alertStartOverButton).performClick()
        // Waits for both the record list and the file on disk to be cleared, since one can happen
        // without the other.
        waitUntil("the clips gone") { camera.viewModel.getRecordedVideos().isEmpty() && !clip.exists() }
        assertFalse(camera.view(R.id.cameraOverlayDeleteLastBtn).isShown)
        assertFalse(camera.view(R.id.cameraOverlayNextBtn).isEnabled)
        // Starting over empties the screen but must not finish the activity.
        assertFalse(screen.activity.isFinishing)
    }

    /** Taps the entry of that name in the effect list on show, once it shows as checked or not. */
    private fun CameraFragment.tapEffect(name: String, checked: Boolean) {
        // The list is laid out by hand on each try because a RecyclerView creates and binds its
        // children during layout. The fixed 1000 by 200 box bounds which entries can be found.
        // Matching on the checked flag as well means the wait also lasts until the entry shows the
        // expected state.
        val list = view(R.id.cameraOverlayEffectsList) as RecyclerView
        var item: View? = null
        waitUntil("the effect $name") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 200)
            item = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { (it.tag as? CheckableArEffect)?.let { e -> e.effect.name == name && e.isChecked == checked } == true }
            item != null
        }
        assertTrue(item!!.performClick())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aFreshCameraShowsMasksAndColoursOnceItsMasksHaveLoaded() {
        val camera = startCamera()
        // More than one effect counts as loaded.
        waitUntil("the masks") { camera.viewModel.getArEffects().value.orEmpty().size > 1 }
        ShadowLooper.idleMainLooper()
        assertTrue(camera.view(R.id.cameraOverlayMasksBtn).isShown && camera.view(R.id.cameraOverlayColorEffectsBtn).isShown)
    }

    @Test
    fun aBundledMaskAndLutAreAppliedAndRemovedFromTheirLists() {
        val camera = startCamera()
        val masks = koin.get<ArEffectsResourceManager>().getMasksDirectory()
        waitUntil("the Masks button") { camera.view(R.id.cameraOverlayMasksBtn).isShown }
        camera.tap(R.id.cameraOverlayMasksBtn)
        camera.tapEffect("Frame", checked = false)
        waitUntil("the mask on") { camera.view(R.id.cameraOverlayMasksBtn).isActivated }
        // Applying the bundled mask must have unpacked it, with its config file, under the masks
        // directory.
        assertTrue(File(masks, "Frame/config.json").exists())
        // The applied effect points at the mask's folder path.
        assertEquals(File(masks, "Frame").path, camera.viewModel.getEffectsLive().value?.effectInfo?.url)
        camera.tapEffect("Frame", checked = true)
        waitUntil("the mask off") { !camera.view(R.id.cameraOverlayMasksBtn).isActivated }

        // Closes the masks panel before the colour effects are opened.
        camera.resetViewState()
        camera.tap(R.id.cameraOverlayColorEffectsBtn)
        camera.tapEffect("Plain", checked = false)
        waitUntil("the LUT on") { camera.view(R.id.cameraOverlayColorEffectsBtn).isActivated }
        // The LUT is applied from a PNG unpacked into the LUT directory.
        assertTrue(File(koin.get<ArEffectsResourceManager>().getLutsDirectory(), "Plain.png").exists())
        camera.tapEffect("Plain", checked = true)
        waitUntil("the LUT off") { !camera.view(R.id.cameraOverlayColorEffectsBtn).isActivated }
    }

    @Test
    fun aMaskWhoseFolderIsGoneIsNotApplied() {
        val camera = startCamera()
        val frame = File(koin.get<ArEffectsResourceManager>().getMasksDirectory(), "Frame")
        waitUntil("the Masks button") { camera.view(R.id.cameraOverlayMasksBtn).isShown }
        camera.tap(R.id.cameraOverlayMasksBtn)
        waitUntil("the masks") { camera.viewModel.getArEffects().value.orEmpty().size > 1 }
        // The Masks tap's own catalogue load unpacks the bundled masks again: the folder is taken away until none brings it back.
        waitUntil("the mask's folder gone for good") { frame.deleteRecursively() && !frame.also { Thread.sleep(500) }.exists() }
        camera.tapEffect("Frame", checked = false)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // The applied effect must not point at the missing folder.
        assertNotEquals(frame.path, camera.viewModel.getEffectsLive().value?.effectInfo?.url)
        // Not marked applied: the masks button stays off, the entry shows unchecked, the screen says why.
        waitUntil("the message") { camera.requireView().rootView.findViewById<TextView>(R.id.snackbar_text)?.text == camera.getString(R.string.exception_msg_mask_is_not_found) }
        assertFalse(camera.view(R.id.cameraOverlayMasksBtn).isActivated)
        // Waits for the entry to show unchecked after the failed apply.
        camera.tapEffect("Frame", checked = false)
    }

    @Test
    fun beautyTogglesTheBeautyMask() {
        val camera = startCamera()
        val beauty = File(koin.get<ArEffectsResourceManager>().getMasksDirectory(), "Beauty").path
        waitUntil("the masks") { camera.viewModel.getArEffects().value.orEmpty().size > 1 }
        camera.tap(R.id.cameraOverlayBeautyBtn)
        // The beauty button applies the bundled Beauty mask by its folder path.
        waitUntil("the beauty mask") { camera.viewModel.getEffectsLive().value?.effectInfo?.url == beauty }
        // The button shows beauty on while it is.
        assertTrue(camera.view(R.id.cameraOverlayBeautyBtn).isActivated)
        camera.tap(R.id.cameraOverlayBeautyBtn)
        waitUntil("no mask") { camera.viewModel.getEffectsLive().value?.effectInfo?.url == "" }
        assertFalse(camera.view(R.id.cameraOverlayBeautyBtn).isActivated)
    }

    @Test
    fun theBeautyMaskStaysOffTheEditorsMaskList() {
        startCamera()
        val editorMasks = koin.get<EditorArEffectHandler>()
        // An observer keeps the LiveData active, so the value the handler posts is kept and can be
        // read.
        editorMasks.effectItems.observeForever {}
        // prepareData is called from a coroutine in MainScope, and the test waits for its result.
        MainScope().launch { editorMasks.prepareData() }
        waitUntil("the editor's masks") { editorMasks.effectItems.value != null }
        // The editor's list must hold exactly the Frame mask, so any other bundled mask, Beauty
        // included, is left out.
        assertEquals(listOf("Frame"), editorMasks.effectItems.value!!.map { it.id })
    }

    @Test
    fun photoModeFromItsTabTakesAPicture() {
        val camera = startCamera()
        val tabs = camera.view(R.id.recordModeTabLayout) as TabLayout
        // Tab 1 is video and tab 0 is photo, as the asserts that follow show.
        tabs.getTabAt(1)!!.view.performClick()
        assertEquals(RecordMode.Video, camera.viewModel.getRecordModeLive().value?.peekContent())
        assertTrue(camera.view(R.id.cameraOverlayGalleryBtn).isShown && camera.view(R.id.cameraOverlayMuteMicBtn).isShown)
        tabs.getTabAt(0)!!.view.performClick()
        assertEquals(RecordMode.Photo, camera.viewModel.getRecordModeLive().value?.peekContent())
        // Photo mode's settings hide the gallery and the microphone.
        assertFalse(camera.view(R.id.cameraOverlayGalleryBtn).isShown || camera.view(R.id.cameraOverlayMuteMicBtn).isShown)
        // The record button takes its photo look.
        assertTrue(camera.view(R.id.cameraOverlayRecordBtn).isSelected)
        camera.tap(R.id.cameraOverlayRecordBtn)
        // The photo counts as a record once it is saved, so the list grows to one.
        waitLive("the photo's clip") { camera.viewModel.photoState == PhotoState.Idle && camera.viewModel.getRecordedVideos().getRecords().size == 1 }
    }

    @Test
    fun afterAPhotoTheCameraRecordsAgain() {
        val camera = startCamera()
        val tabs = camera.view(R.id.recordModeTabLayout) as TabLayout
        tabs.getTabAt(0)!!.view.performClick()
        // The stream count is taken before the photo, so awaitStreaming can tell a stream started
        // after it from the old one.
        val streams = PhoneCamera.streams()
        camera.tap(R.id.cameraOverlayRecordBtn)
        // The wait dialog must also be gone, so the photo's processing has ended.
        waitLive("the picture saved") { camera.viewModel.getRecordedVideos().getRecords().size == 1 && !camera.view(R.id.cameraWaitDialog).isVisible }
        PhoneCamera.awaitStreaming(after = streams)
        tabs.getTabAt(1)!!.view.performClick()
        camera.record(minMs)
        assertEquals(2, camera.viewModel.getRecordedVideos().getRecords().size)
    }

    @Test
    fun aGalleryClosedWithoutAPickLeavesTheCameraRecording() {
        TestMediaStore.install()
        val camera = startCamera()
        val streams = PhoneCamera.streams()
        camera.tap(R.id.cameraOverlayGalleryBtn)
        val fragments = screen.activity.supportFragmentManager
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        // Back closes the gallery without any pick.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil("the gallery closed") { fragments.findFragmentByTag("GalleryContainer") == null }
        PhoneCamera.awaitStreaming(after = streams)
        // A full take afterwards shows the camera came back.
        camera.record(minMs)
    }

    @Test
    fun theHandsFreeTimerCountsDownThenRecords() {
        val camera = startCamera()
        camera.tap(R.id.cameraOverlayTimerBtn)
        val sheet = camera.childFragmentManager.findFragmentByTag(HandsFreeFragment::class.java.simpleName) as HandsFreeFragment
        val picker = sheet.requireView().findViewById<ViewGroup>(R.id.handsFreeTimerPicker)
        // The countdown in force (none yet) shows chosen as the sheet opens.
        assertEquals(listOf(TimerEntry(0)), picker.children.filter { it.isSelected }.map { it.tag }.toList())
        // The 3,000 ms entry is chosen before the record button is pressed in the sheet.
        picker.children.first { it.tag == TimerEntry(3000) }.performClick()
        sheet.requireView().findViewById<View>(R.id.handsFreeRecordButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(VideoRecordingState.Timer, camera.viewModel.videoState)
        // The countdown is a CounterAnimationView added to the overlay, and exactly one must be
        // there.
        val countdown = camera.overlay().children.filterIsInstance<CounterAnimationView>().single()
        assertTrue(countdown.isAnimating)
        Thread.sleep(1000)
        // A second into a three second countdown, recording has not started yet.
        assertEquals(VideoRecordingState.Timer, camera.viewModel.videoState)
        waitUntil("the recording") { camera.viewModel.videoState == VideoRecordingState.Recording }
        // The countdown view is taken off the overlay once recording starts.
        assertFalse(camera.overlay().children.any { it is CounterAnimationView })
    }

    @Test
    fun aBackgroundPictureIsPickedFromTheThumbs() {
        TestMediaStore.install()
        // One picture is put into the media store before the camera starts, so the thumbs hold it
        // and the default first entry.
        val picture = TestMediaStore.insert(TestMediaStore.makePicture(RuntimeEnvironment.getApplication().filesDir, "bg"), "image/jpeg")
        val camera = startCamera()
        val thumbs = camera.view(R.id.cameraOverlayBackgroundMaskContainer) as ViewGroup
        fun checked() = thumbs.children.map { it.findViewById<BorderedImageView>(R.id.thumbImageView).drawBorder }.toList()
        // The first thumb starts checked; a thumb shows as checked when its border is drawn.
        waitUntil("the first checked") { checked() == listOf(true, false) }
        assertTrue(thumbs.getChildAt(1).performClick())
        waitUntil("the second checked") { checked() == listOf(false, true) }
        assertEquals(picture, camera.viewModel.getGalleryThumbsLive().value!!.single { it.isChecked }.mediaItem.sourceUri)
        // A picture the phone takes while the user is away is among the thumbs when the camera shows again.
        val taken = TestMediaStore.insert(TestMediaStore.makePicture(RuntimeEnvironment.getApplication().filesDir, "bg2"), "image/jpeg")
        ShadowLooper.idleMainLooper()
        // The fragment's max state is lowered to STARTED and then raised to RESUMED. This pauses
        // and resumes it, so the thumbs are loaded again without leaving the screen.
        listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED).forEach { camera.parentFragmentManager.beginTransaction().setMaxLifecycle(camera, it).commitNow() }
        waitUntil("the new picture") { camera.viewModel.getGalleryThumbsLive().value!!.any { it.mediaItem.sourceUri == taken } }
    }

    @Test
    fun aBackgroundPictureFromTheGalleryIsTheBackgroundMasks() {
        TestMediaStore.install()
        val picture = TestMediaStore.insert(TestMediaStore.makePicture(RuntimeEnvironment.getApplication().filesDir, "bg"), "image/jpeg")
        val camera = startCamera()
        // Before the Background mask is on, its gallery button is hidden.
        assertFalse(camera.view(R.id.bgEffectOpenGalleryBtn).isShown)
        waitUntil("the Masks button") { camera.view(R.id.cameraOverlayMasksBtn).isShown }
        camera.tap(R.id.cameraOverlayMasksBtn)
        camera.tapEffect("Background", checked = false)
        waitUntil("the background thumbs") { camera.view(R.id.cameraOverlayBackgroundMaskContainer).isShown }
        // Its gallery button with the thumbs (the permission's only while it is missing), above the effect list.
        assertTrue(camera.view(R.id.bgEffectOpenGalleryBtn).isShown)
        assertFalse(camera.view(R.id.bgEffectGalleryPermissionBtn).isShown)
        // Takes each view's top edge in window coordinates, which is index 1 of the location
        // array.
        val (thumbs, effects) = listOf(R.id.cameraOverlayBackgroundMaskContainer, R.id.cameraOverlayEffectsList).map { id -> IntArray(2).also { camera.view(id).getLocationInWindow(it) }[1] }
        // The thumbs' bottom edge must not pass the top of the effect list.
        assertTrue(thumbs + camera.view(R.id.cameraOverlayBackgroundMaskContainer).height <= effects)

        camera.view(R.id.bgEffectOpenGalleryBtn).performClick()
        val fragments = screen.activity.supportFragmentManager
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        val gallery = fragments.findFragmentByTag("GalleryContainer")!!
        gallery.requireView().findViewById<TabLayout>(R.id.galleryTabs).getTabAt(1)!!.select()
        // f1 is the tag a ViewPager2 fragment adapter gives the page with item id 1. Its list must
        // hold the single picture put in earlier.
        waitUntil("its pictures") { gallery.childFragmentManager.findFragmentByTag("f1")?.view?.findViewById<RecyclerView>(R.id.galleryRecyclerView)?.adapter?.itemCount == 1 }
        val list = gallery.childFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        gallery.requireView().findViewById<View>(R.id.galleryNextButtonView).performClick()
        // The picked picture becomes the single checked background thumb.
        waitUntil("the picture as the background") { camera.viewModel.getGalleryThumbsLive().value.orEmpty().singleOrNull { it.isChecked }?.mediaItem?.sourceUri == picture }
    }

    @Test
    fun aRestoredSessionShowsItsClips() {
        var camera = startCamera()
        val clip = camera.record(minMs).sourceUri

        // restart gives back a new CameraFragment, so camera is reassigned.
        camera = screen.restart(EditorScreen.TRIMMER)
        // The restored record list must match the earlier clip's uri exactly.
        waitUntil("the restored clip") { camera.viewModel.getRecordedVideos().getRecords().map { it.sourceUri } == listOf(clip) }
        assertTrue(camera.view(R.id.cameraOverlayDeleteLastBtn).isShown)
        assertTrue(camera.view(R.id.cameraOverlayNextBtn).isShown)
        // The restored camera records on without a mask, as a new one does.
        camera.tap(R.id.cameraOverlayRecordBtn)
        assertEquals(VideoRecordingState.Recording, camera.viewModel.videoState)
    }

    @Test
    fun aPipSessionOpensTheCameraWithItsVideo() {
        TestMediaStore.install()
        val application = RuntimeEnvironment.getApplication()
        // A three second test video is put into the media store with its length of 3,000 ms.
        val video = TestMediaStore.insert(TestMediaStore.makeVideo(application.filesDir, "pip", 3), "video/mp4", 3000)
        // The device's decoder: what it is set to decode, and onto which surface.
        val decoding = mutableListOf<Pair<Size, Surface?>>()
        // Registers a decoder with Robolectric's codec shadow. Both buffer sizes are 1 shl 20,
        // which is 1,048,576 bytes. It decodes nothing; it only records each configured size and
        // output surface.
        ShadowMediaCodec.addDecoder("c2.test.avc.decoder", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                decoding += Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)) to surface
            }
        }))
        // Before the screen starts, the session is given the one gallery clip and PiP as its entry
        // point.
        val camera = screen.start(screen = EditorScreen.PIP) { koin ->
            (koin.get<EditorSession>() as EditorSessionHelper).apply {
                applyRanges(listOf(VideoRecordRange(durationMs = 3000, speed = 1f, sourceUri = video, type = RecordingType.GALLERY, pipApplied = false, containsAudio = true)))
                writeEntryPoint(EditorScreen.PIP)
            }
        }
        assertTrue(camera.viewModel.isPipMode())
        // The PiP source decodes the session's video into its texture's surface.
        waitUntil("the PiP video decoded") { decoding.any { (size, surface) -> size == Size(320, 240) && surface != null } }
        assertTrue(camera.view(R.id.cameraOverlayPipBtn).isShown)
        assertFalse(camera.view(R.id.recordModeTabLayout).isShown)
        // The PiP settings dialog is shown as soon as the screen opens.
        val pipSettings = camera.childFragmentManager.findFragmentByTag("PipSettingsDialog") as PipSettingsDialog
        // The sheet is dark as the others are, not the container's white.
        assertEquals(application.getColor(app.colors.R.color.black), (pipSettings.requireView().background as ColorDrawable).color)
        // A PiP session does not open the trimmer.
        assertTrue(screen.activity.supportFragmentManager.fragments.none { it is VideoTrimmerFragment })

        // The PiP video's length caps the recording.
        assertTrue(camera.viewModel.getMaxRecordingDuration() < camera.viewModel.getCameraConfig().getMaxDuration())
    }
}
