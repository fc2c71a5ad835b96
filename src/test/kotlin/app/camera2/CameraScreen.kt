package app.camera2

import android.content.Intent
import android.view.View
import app.config.startBehindTestLicence
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import files.requiredPermissions
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.koin.core.Koin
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

    fun start(withDevice: Boolean = true): CameraFragment {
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
}

fun CameraFragment.view(id: Int): View = requireView().findViewById(id)

/** A tap once the click guard's interval has passed. */
fun CameraFragment.tap(id: Int) {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertTrue(view(id).performClick())
    ShadowLooper.idleMainLooper()
}

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}
