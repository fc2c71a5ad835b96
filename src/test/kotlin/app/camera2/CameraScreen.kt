package app.camera2

import android.content.Intent
import android.view.View
import app.config.startBehindTestLicence
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import files.requiredPermissions
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

/**
 * The camera screen as the host starts it behind the test licence, with a recording camera device
 * under the program's SDK unless asked without one.
 */
class CameraScreen {
    lateinit var koin: Koin
    var device: RecordingCamera? = null

    lateinit var activity: VideoCreationActivity

    /** Opens the activity on [screen] (another than CAMERA restores the saved session, which [session] may write, once the user confirms). */
    fun start(withDevice: Boolean = true, screen: EditorScreen = EditorScreen.CAMERA, session: (Koin) -> Unit = {}): CameraFragment {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        koin = startBehindTestLicence()
        if (withDevice) device = RecordingCamera.install(koin)
        session(koin)
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        val intent = Intent(application, VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, screen)
        activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // The user wants the saved session back.
        if (screen != EditorScreen.CAMERA) activity.answerAlert(yes = true)
        return activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single()
    }

    /** The program stopped (its Koin too) and started again on [screen], as a user comes back to it. */
    fun restart(screen: EditorScreen): CameraFragment {
        stopKoin()
        return start(device != null, screen)
    }
}

fun CameraFragment.view(id: Int): View = requireView().findViewById(id)

/** A tap once the click guard's interval has passed. */
fun CameraFragment.tap(id: Int) {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertTrue(view(id).performClick())
    ShadowLooper.idleMainLooper()
}
