package app.gallery.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.config.startBehindTestLicence
import app.draft2.FileValidationResult
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.google.android.material.tabs.TabLayout
import files.requiredPermissions
import gallery.preview.PreviewFragment
import gallery.resource.GalleryResource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import resources.ids.R
import java.util.concurrent.TimeUnit

/** Repeats the main looper (the gallery loads and validates on background threads) until [condition] holds. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(250) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** The gallery opened from the start on GALLERY, as the host opens it: MediaStore pictures, the user's grant. */
@RunWith(RobolectricTestRunner::class)
class GalleryScreenTest {

    @After
    fun stop() = stopKoin()

    private val RecyclerView.items: List<GalleryResource> get() = (adapter as GalleryAdapter).currentList

    @Test
    fun galleryAsksForItsPermissionListsThePicturesAndPreviewsOne() {
        TestMediaStore.install()
        val pictures = listOf(TestMediaStore.insertPicture("a"), TestMediaStore.insertPicture("b"))
        startBehindTestLicence()
        val application = RuntimeEnvironment.getApplication()
        val intent = Intent(application, VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.GALLERY)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        val fragments = activity.supportFragmentManager

        // Not yet granted: the gallery asks and stays closed.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(requiredPermissions().toList(), request.requestedPermissions.toList())
        ShadowLooper.idleMainLooper()
        assertNull(fragments.findFragmentByTag("GalleryContainer"))

        // The user grants it: the gallery opens, and its picture tab lists the pictures.
        shadowOf(application).grantPermissions(*requiredPermissions())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitFor("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        val gallery = fragments.findFragmentByTag("GalleryContainer")!!
        gallery.requireView().findViewById<TabLayout>(R.id.galleryTabs).getTabAt(1)!!.select()
        waitFor("the picture page") { gallery.childFragmentManager.findFragmentByTag("f1")?.view != null }
        val list = gallery.childFragmentManager.findFragmentByTag("f1")!!.requireView()
            .findViewById<RecyclerView>(R.id.galleryRecyclerView)
        waitFor("valid pictures") { list.items.size == 2 && list.items.all { it.validationResult == FileValidationResult.VALID_FILE } }
        assertEquals(pictures.toSet(), list.items.map { it.sourceUri }.toSet())
        // The album panel stays closed until its title is tapped.
        assertFalse(gallery.requireView().findViewById<View>(R.id.albumsParentView).isShown)

        // A long press previews the picture over the gallery.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        waitFor("the preview") { fragments.findFragmentByTag("PreviewFragment")?.view != null }
        val preview = fragments.findFragmentByTag("PreviewFragment") as PreviewFragment
        assertEquals(R.id.galleryPreviewContainer, (preview.requireView().parent as View).id)
        assertFalse(preview.requireView().findViewById<View>(R.id.previewVideoSurface).isShown)
    }
}
