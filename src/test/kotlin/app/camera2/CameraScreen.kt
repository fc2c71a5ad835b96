package app.camera2

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import app.config.startBehindTestLicence
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.media.VideoDetails
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import files.requiredPermissions
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import resources.R

/**
 * The camera screen as the host starts it behind the test licence, on the phone's camera
 * (PhoneCamera, whose shadows the test's Config lists) streaming into its preview unless asked
 * without one.
 */
class CameraScreen {
    lateinit var koin: Koin
    private var phone = true

    lateinit var activity: VideoCreationActivity

    /**
     * Opens the activity on [screen] (another than CAMERA restores the saved session, once the user
     * confirms); [host] may first write that session or load the host's config.
     */
    fun start(phone: Boolean = true, screen: EditorScreen = EditorScreen.CAMERA, host: (Koin) -> Unit = {}): CameraFragment {
        this.phone = phone
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        koin = startBehindTestLicence()
        if (phone) PhoneCamera.install()
        host(koin)
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        val intent = Intent(application, VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, screen)
        activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // The user wants the saved session back.
        if (screen != EditorScreen.CAMERA) activity.answerAlert(yes = true)
        return activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single().also { if (phone) PhoneCamera.showPreview(it) }
    }

    /** The program stopped (its Koin too) and started again on [screen], as a user comes back to it. */
    fun restart(screen: EditorScreen): CameraFragment {
        stopKoin()
        return start(phone, screen)
    }

    /** The phone's camera stops streaming and the program's Koin goes. */
    fun stop() {
        PhoneCamera.stop()
        stopKoin()
    }
}

fun CameraFragment.view(id: Int): View = requireView().findViewById(id)

/** Records through the record button until the take's progress passes [ms], then stops it; its clip once the screen is idle again. */
fun CameraFragment.record(ms: Long): VideoDetails {
    val recorded = viewModel.getRecordedVideos().getRecords().size
    tap(R.id.cameraOverlayRecordBtn)
    waitLive("$ms ms recorded") { (viewModel.getRecordingProgressLive().value ?: 0) > ms }
    tap(R.id.cameraOverlayRecordBtn)
    waitLive("the clip") { viewModel.videoState == VideoRecordingState.Idle && viewModel.getRecordedVideos().getRecords().size > recorded }
    return viewModel.getRecordedVideos().getRecords().last()
}

/**
 * Runs the main looper with the real clock, as the phone's camera streams in real time, until [done]
 * holds.
 */
fun waitLive(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    var last = System.nanoTime()
    while (!done()) {
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        Thread.sleep(10)
        val now = System.nanoTime()
        ShadowLooper.idleMainLooper((now - last) / 1_000_000, TimeUnit.MILLISECONDS)
        last = now - (now - last) % 1_000_000
    }
}

/** A touch (down and up) once the click guard's interval has passed, on a view a person can press: shown and enabled. */
fun CameraFragment.tap(id: Int) {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    val view = view(id)
    assertTrue("${resources.getResourceEntryName(id)} is not shown", view.isShown)
    assertTrue("${resources.getResourceEntryName(id)} is not enabled", view.isEnabled)
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, view.width / 2f, view.height / 2f, 0))) }
    ShadowLooper.idleMainLooper()
}
