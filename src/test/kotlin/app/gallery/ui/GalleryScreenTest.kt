package app.gallery.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.audio.browser.touch
import app.audio.browser.waitUntil
import app.config.SurfaceWithFrame
import app.config.TestMediaStore
import app.config.startBehindTestLicence
import app.draft2.FileValidationResult
import app.json.EditorConfig
import app.picker.ui.VideoTrimmerViewModel
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import com.google.android.material.tabs.TabLayout
import files.requiredPermissions
import gallery.preview.PreviewFragment
import gallery.resource.GalleryResource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import resources.ids.R
import java.util.concurrent.TimeUnit

/** The gallery opened from the start on GALLERY, as the host opens it: videos and a picture in the media store, the user's grant. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceWithFrame::class])
class GalleryScreenTest {

    @After
    fun stop() = stopKoin()

    private val RecyclerView.items: List<GalleryResource> get() = (adapter as GalleryAdapter).currentList

    @get:Rule
    val tmp = TemporaryFolder()

    private fun openGallery(): VideoCreationActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.GALLERY)
        return Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
    }

    /** The list of the gallery's tab [tab] once it holds [count] validated items. */
    private fun listOnTab(gallery: Fragment, tab: Int, count: Int): RecyclerView {
        gallery.requireView().findViewById<TabLayout>(R.id.galleryTabs).getTabAt(tab)!!.select()
        waitUntil("tab $tab") { gallery.childFragmentManager.findFragmentByTag("f$tab")?.view != null }
        val list = gallery.childFragmentManager.findFragmentByTag("f$tab")!!.requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)
        waitUntil("$count valid items") { list.items.size == count && list.items.all { it.validationResult == FileValidationResult.VALID_FILE } }
        return list
    }

    /** The host's start on GALLERY over a 3 s video and a picture: two picks allowed, the phone's room for a picture's video. */
    private fun openGalleryOverAVideoAndAPicture(): Fragment {
        startBehindTestLicence()
        loadKoinModules(module { single { EditorConfig(maxGalleryVideoSources = 2) } })
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*requiredPermissions())
        TestMediaStore.install()
        TestMediaStore.insert(TestMediaStore.makeVideo(tmp.root, "v3", 3), "video/mp4", 3000L)
        TestMediaStore.insert(TestMediaStore.makePicture(tmp.root, "photo"), "image/jpeg")
        val fragments = openGallery().supportFragmentManager
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        return fragments.findFragmentByTag("GalleryContainer")!!
    }

    /** The main thread's tasks run one at a time, as they come, until [done]: the import sheet stands between two of them. */
    private fun stepUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).run { if (isIdle) Thread.sleep(1) else runOneTask() }
        }
    }

    /**
     * The gallery's picture picked and sent on with Next, and its import cancelled on the sheet while the sheet stands:
     * the sheet is put up at once and its Cancel pressed as soon as it answers. The picture's conversion runs on the
     * main thread, so the sheet stands only between two of its tasks; a touch's click would wait its turn behind the
     * conversion, whose failure takes the sheet away first.
     */
    private fun VideoCreationActivity.cancelPictureImportOnItsSheet(gallery: Fragment) {
        listOnTab(gallery, 1, 1).findViewHolderForAdapterPosition(0)!!.itemView.touch()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        gallery.requireView().findViewById<View>(R.id.galleryNextButtonView).touch()
        stepUntil("the import sheet") { findViewById<View>(R.id.videoCreationBlurView).isShown }
        supportFragmentManager.executePendingTransactions()
        val sheet = supportFragmentManager.findFragmentByTag("EditorLoadingScreen") as DialogFragment
        val cancel = sheet.requireDialog().findViewById<View>(R.id.loadingScreenCancelButton)
        stepUntil("the sheet's cancel") { cancel.hasOnClickListeners() }
        assertTrue(cancel.isShown && cancel.isEnabled && cancel.performClick())
    }

    @Test
    fun importSheetCancelledOnAGalleryStartShowsTheGalleryAgain() {
        val gallery = openGalleryOverAVideoAndAPicture()
        val activity = gallery.requireActivity() as VideoCreationActivity
        activity.cancelPictureImportOnItsSheet(gallery)
        waitUntil("the gallery again") { activity.supportFragmentManager.findFragmentByTag("GalleryContainer")?.view != null }
        assertFalse(activity.isFinishing)
    }

    /** A video and a picture sent on after a picture's import cancelled on its sheet: their import ends, on the trimmer or the failure's alert. */
    @Test
    fun importAfterOneCancelledOnItsSheetEnds() {
        val first = openGalleryOverAVideoAndAPicture()
        val activity = first.requireActivity() as VideoCreationActivity
        val fragments = activity.supportFragmentManager
        activity.cancelPictureImportOnItsSheet(first)
        waitUntil("the gallery again") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        // The cancelled import's failure, under way as Cancel was pressed, may still be told.
        if (fragments.findFragmentByTag("EditorAlertDialogFragment") != null) activity.answerAlert(yes = false)
        val gallery = fragments.findFragmentByTag("GalleryContainer")!!
        listOf(0, 1).forEach { tab ->
            listOnTab(gallery, tab, 1).findViewHolderForAdapterPosition(0)!!.itemView.touch()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        gallery.requireView().findViewById<View>(R.id.galleryNextButtonView).touch()
        waitUntil("the trimmer or the alert") {
            fragments.findFragmentByTag("VideoTrimmerFragment")?.view != null || fragments.findFragmentByTag("EditorAlertDialogFragment")?.view != null
        }
    }

    @Test
    fun galleryAsksForItsPermissionListsVideosAndPicturesAndPreviewsOne() {
        startBehindTestLicence()
        TestMediaStore.install()
        val videos = listOf(3, 4).map { TestMediaStore.insert(TestMediaStore.makeVideo(tmp.root, "v$it", it), "video/mp4", it * 1000L) }
        val picture = TestMediaStore.insert(TestMediaStore.makePicture(tmp.root, "photo"), "image/jpeg")
        val application = RuntimeEnvironment.getApplication()
        val activity = openGallery()
        val fragments = activity.supportFragmentManager

        // Not yet granted: the gallery asks and stays closed.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(requiredPermissions().toList(), request.requestedPermissions.toList())
        ShadowLooper.idleMainLooper()
        assertNull(fragments.findFragmentByTag("GalleryContainer"))

        // The user grants it: the gallery opens on its videos, and its second tab lists the picture.
        shadowOf(application).grantPermissions(*requiredPermissions())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        val gallery = fragments.findFragmentByTag("GalleryContainer")!!
        assertEquals(videos.toSet(), listOnTab(gallery, 0, 2).items.map { it.sourceUri }.toSet())
        val pictures = listOnTab(gallery, 1, 1)
        assertEquals(listOf(picture), pictures.items.map { it.sourceUri })
        // The album panel stays closed until its title is tapped.
        assertFalse(gallery.requireView().findViewById<View>(R.id.albumsParentView).isShown)

        // A long press previews the picture over the gallery.
        pictures.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        waitUntil("the preview") { fragments.findFragmentByTag("PreviewFragment")?.view != null }
        val preview = fragments.findFragmentByTag("PreviewFragment") as PreviewFragment
        assertEquals(R.id.galleryPreviewContainer, (preview.requireView().parent as View).id)
        assertFalse(preview.requireView().findViewById<View>(R.id.previewVideoSurface).isShown)
    }

    @Test
    fun refusedPermissionEndsTheStart() {
        startBehindTestLicence()
        val activity = openGallery()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun submittingTwoVideosOpensTheTrimmerWithBoth() {
        startBehindTestLicence()
        // The host's editor config lets the gallery take two clips (one by default).
        loadKoinModules(module { single { EditorConfig(maxGalleryVideoSources = 2) } })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*requiredPermissions())
        TestMediaStore.install()
        val videos = listOf(3, 4).map { TestMediaStore.insert(TestMediaStore.makeVideo(tmp.root, "v$it", it), "video/mp4", it * 1000L) }
        val activity = openGallery()
        val fragments = activity.supportFragmentManager
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        val gallery = fragments.findFragmentByTag("GalleryContainer")!!
        val list = listOnTab(gallery, 0, 2)
        videos.forEach { uri ->
            list.findViewHolderForAdapterPosition(list.items.indexOfFirst { it.sourceUri == uri })!!.itemView.performClick()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        gallery.requireView().findViewById<View>(R.id.galleryNextButtonView).performClick()
        waitUntil("the trimmer") { fragments.findFragmentByTag("VideoTrimmerFragment")?.view != null }
        val trimmer = fragments.findFragmentByTag("VideoTrimmerFragment")!!
        assertEquals(videos, ViewModelProvider(trimmer)[VideoTrimmerViewModel::class.java].videoRangesOf.map { it.sourceUri })
        assertFalse(activity.isFinishing)

        // The trimmer's cancel goes back to the gallery the flow began on.
        trimmer.requireView().findViewById<View>(R.id.trimmerActionCancelButton).performClick()
        waitUntil("the gallery again") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        assertNull(fragments.findFragmentByTag("VideoTrimmerFragment"))
        assertFalse(activity.isFinishing)
    }
}
