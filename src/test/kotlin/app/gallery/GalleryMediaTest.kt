/*
 * Robolectric tests that fill a test media store with generated videos, a picture and a text file
 * posing as a video, then open VideoCreationActivity on its gallery screen and check what the
 * gallery lists and how it validates each item. openGallery builds the activity and waits in
 * awaitValidated, which idles the main looper and reads the visible GalleryFragment's adapter list
 * through galleryList and listed. The import test skips the Next button: it calls the activity's
 * view model directly and polls its processing state. start must run before each test so the store
 * and permissions exist, and stop after it.
 */
package app.gallery

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.config.TestMediaStore
import app.config.startBehindTestLicence
import app.draft.VideoCreationViewModel
import app.draft2.FileValidationResult
import app.gallery.ui.GalleryFragment
import app.gallery.ui.GalleryFragment2
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.google.android.material.tabs.TabLayout
import files.requiredPermissions
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The gallery over the phone's media store: videos made here with ffmpeg and a picture, read by
 * the engine's native media library (its stand-in on FFmpeg) as the gallery validates them.
 */
@RunWith(RobolectricTestRunner::class)
class GalleryMediaTest {
    /**
     * Holds the generated media files, which are deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Set in start; the one-second video's URI is not kept because the tests only need it to be
     * absent from the list.
     */
    private lateinit var longVideo: Uri
    private lateinit var video: Uri
    private lateinit var picture: Uri
    private lateinit var broken: Uri

    @Before
    fun start() {
        startBehindTestLicence()
        // Granted before the activity is built, so the gallery does not stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        TestMediaStore.install()
        with(TestMediaStore) {
            // The third argument is the duration the store reports; the first test expects
            // durationMs to equal exactly these values.
            longVideo = insert(makeVideo(tmp.root, "long", 4), "video/mp4", 4000)
            video = insert(makeVideo(tmp.root, "short", 3), "video/mp4", 3000)
            insert(makeVideo(tmp.root, "tooShort", 1), "video/mp4", 1000)
            // A text file under a video MIME type and a 5000 ms duration; the gallery is expected
            // to mark it BROKEN_FILE.
            broken = insert(tmp.newFile("broken.mp4").apply { writeText("no video here") }, "video/mp4", 5000)
            picture = insert(makePicture(tmp.root, "photo"), "image/jpeg")
        }
    }

    /**
     * Stops Koin so the next test's start does not find a Koin context still running.
     */
    @After
    fun stop() = stopKoin()

    /** Opens the gallery screen and waits until it has validated what its first tab lists. */
    private fun openGallery(): VideoCreationActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.GALLERY)
        // Three items are awaited: the 4 s, 3 s and broken videos, since the 1 s one is left off
        // the list.
        return Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get().also { awaitValidated(it, 3) }
    }

    /**
     * Up to 100 rounds with 100 ms sleeps, about ten seconds; on timeout it returns quietly and
     * the assertions fail instead.
     */
    private fun awaitValidated(activity: VideoCreationActivity, count: Int) = repeat(100) {
        ShadowLooper.idleMainLooper()
        if (listed(activity).let { it.size == count && it.all { item -> item.validationResult != null } }) return
        // The sleep gives background validation time to finish between main-looper idles.
        Thread.sleep(100)
    }

    private fun galleryList(activity: VideoCreationActivity): RecyclerView {
        val pager = activity.supportFragmentManager.fragments.filterIsInstance<GalleryFragment2>().single()
        // Only the visible page counts, so after a tab switch this returns the pictures list;
        // first throws if no page is visible.
        val shown = pager.childFragmentManager.fragments.filterIsInstance<GalleryFragment>().first { it.isVisible }
        return shown.requireView().findViewById(R.id.galleryRecyclerView)
    }

    /**
     * The adapter's element type is erased at runtime, so the cast cannot be checked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun listed(activity: VideoCreationActivity): List<GalleryResource> =
        (galleryList(activity).adapter as ListAdapter<GalleryResource, *>).currentList

    @Test
    fun galleryListsVideosAndPicturesAndRefusesShortOrBrokenVideos() {
        val activity = openGallery()
        // The videos tab: the one too short is not listed, the broken one is marked so.
        val videos = listed(activity)
        // Compared as a map keyed by URI, so the list's order does not matter.
        assertEquals(
            mapOf(longVideo to FileValidationResult.VALID_FILE, video to FileValidationResult.VALID_FILE, broken to FileValidationResult.BROKEN_FILE),
            videos.associate { it.sourceUri to it.validationResult },
        )
        assertEquals(listOf(4000L, 3000L), listOf(longVideo, video).map { uri -> (videos.first { it.sourceUri == uri } as VideoGalleryResource).durationMs })

        // Tapping the broken video refuses it.
        galleryList(activity).findViewHolderForAdapterPosition(videos.indexOfFirst { it.sourceUri == broken })!!.itemView.performClick()
        // Runs the click's posted work so the toast exists before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.err_gallery_broken_file), ShadowToast.getTextOfLatestToast())

        // The pictures tab.
        val pager = activity.supportFragmentManager.fragments.filterIsInstance<GalleryFragment2>().single()
        // Tab 1 is the pictures tab.
        pager.requireView().findViewById<TabLayout>(R.id.galleryTabs).getTabAt(1)!!.select()
        awaitValidated(activity, 1)
        assertEquals(listOf(picture to FileValidationResult.VALID_FILE), listed(activity).map { it.sourceUri to it.validationResult })
        assertTrue(listed(activity).single() is ImageGalleryResource)
    }

    @Test
    fun submittedVideosAreImportedWithTheirRanges() {
        val activity = openGallery()
        val pager = activity.supportFragmentManager.fragments.filterIsInstance<GalleryFragment2>().single()
        // Items are taken from the listed resources, not built anew, so they carry the validated
        // durations.
        val chosen = listOf(longVideo, video).map { uri -> listed(activity).first { it.sourceUri == uri } }
        chosen.forEach { pager.toggleSelection(it) }

        // What the gallery's Next reaches: the creation screen imports the chosen media.
        activity.viewModel.processSelectedResources(chosen.map { it.sourceUri })
        var state: VideoCreationViewModel.ProcessingState? = null
        // observeForever needs no lifecycle owner; peekContent reads the event without consuming
        // it.
        activity.viewModel.getProcessingState().observeForever { state = it.peekContent() }
        // Up to 200 rounds of 25 ms, each running one main-looper task, until Success arrives; if
        // it never does, the cast below throws.
        repeat(200) { if (state !is VideoCreationViewModel.ProcessingState.Success) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).runOneTask() } }
        val ranges = (state as VideoCreationViewModel.ProcessingState.Success).videoRangeList.ranges
        // Untrimmed ranges end at each clip's full length, so playToMs equals the durations
        // inserted in start.
        assertEquals(listOf(longVideo to 4000L, video to 3000L), ranges.map { it.sourceUri to it.playToMs })
    }
}
