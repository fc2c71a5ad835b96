/*
 * Drives the real camera flow under Robolectric against a MusicServer built over a temporary
 * folder of WAV files. The folder levels below Pop or Rock become the browser's rows: Upbeat and
 * Calm at the top, Morning under Upbeat, and Morning's generated tracks under that. Each test
 * opens the camera and taps the music button. It then moves through the rows by title, waiting
 * until the list shows what it expects before the next tap. Setup writes two files; teardown
 * closes the server and stops Koin.
 */
package app.audio.browser

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.net.ConnectivityManager
import app.camera2.CameraFragment
import app.config.TestMediaStore
import app.config.startBehindTestLicence
import app.res.R
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import files.requiredPermissions
import android.media.MediaFormat
import java.io.File
import java.util.concurrent.TimeUnit
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The camera's music button opens the browser sheet on the generated-music service (its replacement
 * on a local port): groups, channels, generated tracks, search, load more, the retry panel, and a
 * downloaded track coming back to the camera.
 */
@RunWith(RobolectricTestRunner::class)
class GarneRexTest {

    /**
     * A fresh folder for each test, deleted afterwards; it holds the music tree and the local
     * song.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Built in setup but started only by tests that call start. retryPanelThenSearchAndLoadMore
     * starts it after the browser has failed to reach it.
     */
    private lateinit var server: MusicServer
    private val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun folder() {
        val music = temp.newFolder("music")
        // Morning's tracks come from sunrise.wav: the first test expects its download to hold
        // these same bytes.
        writeWav(File(music, "Pop/Upbeat/Morning/sunrise.wav"), 3)
        writeWav(File(music, "Pop/Calm/Evening/dusk.wav"), 3)
        // Not started here; each test starts it before or after opening the browser.
        server = MusicServer(music)
    }

    @After
    fun stop() {
        server.close()
        // Leaves the global Koin context empty, so the next test's application can start its own.
        stopKoin()
    }

    private fun openCamera(): CameraFragment {
        startBehindTestLicence()
        // Both permission sets are granted before the activity is built.
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        server.pointProgramHere()
        // The flow opens straight on the camera screen.
        val intent = Intent(application, VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.CAMERA)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // Idling lets posted fragment work run; single fails unless exactly one CameraFragment has
        // been added.
        return activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single()
    }

    private fun CameraFragment.openBrowser(online: Boolean = true): BottomSheetDialogFragment {
        // A moment after the camera opens, as a user would tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        requireView().findViewById<View>(R.id.cameraOverlayMusicBtn).performClick()
        ShadowLooper.idleMainLooper()
        // The network is connected after the sheet is added; the offline test skips this and
        // connects later itself.
        if (online) connectNetwork(application, server.url)
        // The cast throws if no fragment has this tag.
        return childFragmentManager.findFragmentByTag("GarneRexBottomSheet") as BottomSheetDialogFragment
    }

    /**
     * The sheet's views are looked up in its dialog window, which must exist.
     */
    private fun BottomSheetDialogFragment.view(id: Int): View = dialog!!.findViewById(id)

    /**
     * Waits until the rows read exactly these titles, in this order. On an AssertionError, the
     * titles actually shown are added to its message.
     */
    private fun BottomSheetDialogFragment.showsTitles(vararg titles: String) =
        try { waitUntil("rows ${titles.toList()}") { browserTitles() == titles.toList() } } catch (e: AssertionError) { throw AssertionError("${e.message}: ${browserTitles()}") }

    private fun BottomSheetDialogFragment.tap(title: String) = browserRow(title).performClick()

    /** Opens the channel Morning's generated tracks. */
    private fun BottomSheetDialogFragment.openMorning() {
        showsTitles("Calm", "Upbeat")
        tap("Upbeat")
        showsTitles("Morning")
        tap("Morning")
        // Morning lists five tracks from its single file; loadMore expects its footer right after
        // them.
        showsTitles("Track 1", "Track 2", "Track 3", "Track 4", "Track 5")
    }

    /** Asks the service for more from the footer after the last of five tracks. */
    private fun BottomSheetDialogFragment.loadMore() {
        // Index 5 comes just after the tracks at 0 to 4, where the footer sits. The wait gives the
        // list time to bind a holder there.
        browserList.scrollToPosition(5)
        waitUntil("the load more footer") { browserList.findViewHolderForAdapterPosition(5) != null }
        browserList.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.loadMore).performClick()
        // The second page brings the list to ten tracks.
        showsTitles(*Array(10) { "Track ${it + 1}" })
    }

    @Test
    fun generatedTrackDownloadsAndComesBackToTheCamera() {
        server.start()
        val camera = openCamera()
        val browser = camera.openBrowser()
        browser.openMorning()
        // The file the download should write, named by channel and track; it is taken before the
        // tap.
        val downloaded = downloadedTrack(application, "Morning_Track 1")
        browser.tap("Track 1")

        // The camera's delete-music button shows once the camera holds a track.
        waitUntil("the track on the camera") { camera.requireView().findViewById<View>(R.id.cameraOverlayMusicDeleteBtn).isShown }
        // The sheet is on its way out: being removed, without a dialog, or with its dialog hidden.
        assertTrue(browser.isRemoving || browser.dialog == null || !browser.dialog!!.isShowing)
        // Compared as lists, so the contents are checked and not the array references.
        assertEquals(File(temp.root, "music/Pop/Upbeat/Morning/sunrise.wav").readBytes().toList(), downloaded.readBytes().toList())
        assertEquals("Morning_Track 1", camera.requireView().findViewById<TextView>(R.id.titledImageText).text)
    }

    @Test
    fun acceptingAPlayingGeneratedTrackBringsItsDownloadToTheCamera() {
        server.start()
        val camera = openCamera()
        val browser = camera.openBrowser()
        browser.openMorning()
        val downloaded = downloadedTrack(application, "Morning_Track 1")
        // Starts the row's preview, so the test can wait for its accept button.
        browser.browserRow("Track 1").findViewById<View>(R.id.playStopView).performClick()
        waitUntil("the accept button") { browser.browserRow("Track 1").findViewById<View>(R.id.trackAccept).isShown }
        browser.browserRow("Track 1").findViewById<View>(R.id.trackAccept).performClick()

        waitUntil("the track on the camera") { camera.requireView().findViewById<View>(R.id.cameraOverlayMusicDeleteBtn).isShown }
        assertTrue(downloaded.exists())
        assertEquals("Morning_Track 1", camera.requireView().findViewById<TextView>(R.id.titledImageText).text)
    }

    @Test
    fun aPausedPreviewResumesFromItsRow() {
        server.start()
        val browser = openCamera().openBrowser()
        browser.openMorning()
        fun button() = browser.browserRow("Track 1").findViewById<View>(R.id.playStopView)
        fun position() = browser.browserRow("Track 1").findViewById<SeekBar>(R.id.trackSeekBar).progress
        button().performClick()
        // An activated button marks the preview as playing; a position above 0 shows the player
        // has moved on.
        waitUntil("the preview playing") { button().isActivated && position() > 0 }

        // The second tap pauses: the button shows it, and the position stands.
        button().performClick()
        assertFalse(button().isActivated)
        // Ten steps of 100 ms on the main looper, each with a 20 ms sleep so the player's own
        // thread can run.
        fun aSecond() = repeat(10) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
        // The player's own thread may report where it paused a little late; then the position stands.
        var paused: Int
        var tries = 0
        // Reads the position, lets a second pass and compares again, up to five times, until the
        // position stops moving.
        do { paused = position(); aSecond() } while (paused != position() && ++tries < 5)
        assertEquals(paused, position())

        // The third resumes from there.
        button().performClick()
        assertTrue(button().isActivated)
        // Going past the paused value shows playback went on from there.
        waitUntil("the preview playing on") { position() > paused }
    }

    @Test
    fun aPausedRowShowsPausedAfterAScrollAndItsNextTapResumes() {
        server.start()
        val browser = openCamera().openBrowser()
        browser.openMorning()
        // Ten rows let the list move Track 1 out of view and back, as the steps below do.
        browser.loadMore()
        fun button() = browser.browserRow("Track 1").findViewById<View>(R.id.playStopView)
        fun position() = browser.browserRow("Track 1").findViewById<SeekBar>(R.id.trackSeekBar).progress
        button().performClick()
        waitUntil("the preview playing") { button().isActivated && position() > 0 }
        button().performClick()

        // Scrolled away a moment later and back, the row shows paused; its next tap resumes.
        repeat(10) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
        browser.browserRow("Track 10")
        waitUntil("the row shown paused") { !button().isActivated }
        // The position the row shows after coming back paused; the resumed preview must go past
        // it.
        val paused = position()
        button().performClick()
        waitUntil("the preview playing on") { position() > paused }
    }

    @Test
    fun offlineShowsTheRetryPanelUntilTheNetworkIsBack() {
        server.start()
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        // Set before the camera opens, so the browser's first request finds no network.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        val browser = openCamera().openBrowser(online = false)
        waitUntil("the retry panel") { browser.view(R.id.garneRexConnectionErrorView).isShown }
        // The connection panel shows, not the general error view.
        assertFalse(browser.view(R.id.errorView).isShown)

        shadowOf(connectivity).setDefaultNetworkActive(true)
        // The default network and the connection are both restored before Retry is tapped.
        connectNetwork(application, server.url)
        browser.view(R.id.garneRexConnectionErrorBtn).performClick()
        browser.showsTitles("Calm", "Upbeat")
    }

    @Test
    fun retryPanelThenSearchAndLoadMore() {
        val browser = openCamera().openBrowser()
        // The service cannot be reached: the retry panel shows instead of the list.
        waitUntil("the retry panel") { browser.view(R.id.garneRexConnectionErrorView).isShown }
        // The search field is hidden while the panel shows.
        assertEquals(View.GONE, browser.view(R.id.garneRexTrackSearch).visibility)

        server.start()
        connectNetwork(application, server.url)
        browser.view(R.id.garneRexConnectionErrorBtn).performClick()
        browser.showsTitles("Calm", "Upbeat")
        assertFalse(browser.view(R.id.garneRexConnectionErrorView).isShown)

        (browser.view(R.id.garneRexTrackSearch) as EditorSearchView).text = "up"
        // The lower-case query "up" still keeps Upbeat, so matching ignores case, and Calm drops
        // out.
        browser.showsTitles("Upbeat")
        browser.tap("Upbeat")
        browser.showsTitles("Morning")
        browser.tap("Morning")
        browser.showsTitles("Track 1", "Track 2", "Track 3", "Track 4", "Track 5")

        // The footer after the last track asks the service for more.
        browser.loadMore()
    }

    @Test
    fun localTracksListWithTheStoragePermission() {
        server.start()
        val camera = openCamera()
        // Granted after the camera opens but before the browser reads the media store.
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // A song in the phone's media store (which shows it only with the permission), as the platform's media extractor reads it;
        // a '#' in its name is part of its path.
        TestMediaStore.install()
        val local = writeWav(File(temp.root, "Humming #2.wav"), 2)
        // Registered as audio/wav with a duration of 2000.
        TestMediaStore.insert(local, "audio/wav", 2000)
        // KEY_DURATION is in microseconds, so the extractor reports 2 s.
        val format = MediaFormat.createAudioFormat("audio/raw", 8_000, 1).apply { setLong(MediaFormat.KEY_DURATION, 2_000_000) }
        // The extractor answers for the file's path with this track and no sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(local.path), format, ByteArray(0))
        val browser = camera.openBrowser()
        browser.showsTitles("Calm", "Upbeat")

        // Switches the browser to the device's own tracks.
        browser.view(R.id.garneRexLibraryView).performClick()
        // Listed by file name, with the extension and the '#' included.
        browser.showsTitles("Humming #2.wav")
        browser.tap("Humming #2.wav")
        waitUntil("the track on the camera") { camera.requireView().findViewById<View>(R.id.cameraOverlayMusicDeleteBtn).isShown }
        assertEquals("Humming #2.wav", camera.requireView().findViewById<TextView>(R.id.titledImageText).text)
    }

    @Test
    fun theServicesErrorShowsOnTheList() {
        // A channel folder with no files, under a third group, Night.
        File(temp.root, "music/Rock/Night/Silent").mkdirs()
        server.start()
        val browser = openCamera().openBrowser()
        browser.showsTitles("Calm", "Upbeat", "Night")
        browser.tap("Night")
        browser.showsTitles("Silent")
        browser.tap("Silent")
        // A channel without music: the service answers 301.
        waitUntil("the error") { browser.view(R.id.errorView).isShown }
        // The message is the string kept for code 301.
        assertEquals(application.getString(R.string.music_error_code_301), (browser.view(R.id.errorView) as TextView).text)
        waitUntil("the list emptied") { browser.browserTitles().isEmpty() }
    }
}
