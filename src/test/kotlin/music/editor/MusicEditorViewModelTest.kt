/*
 * Tests how MusicEditorViewModel adds an audio track under Robolectric. Before each test, a 10 s
 * video length is fed in through c(...). Each test then builds a cached audio file that the shadow
 * media extractor reports as 20 s long, adds it and polls until an effect appears. It then checks
 * the effect's timeline and source times, its durations and the add-availability check. Koin is
 * stopped after each test, so the next test builds its view model from a fresh context.
 */
package music.editor

import android.media.MediaFormat
import android.net.Uri
import app.config.startBehindTestLicence
import app.draft2.TrackData
import com.fenriro.sdk.ve.thumbs.b_2
import common.TimelineMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MusicEditorViewModelTest {

    private lateinit var viewModel: MusicEditorViewModel

    @Before
    fun start() {
        viewModel = startBehindTestLicence().get()
        // The thumbs collector reports the video's length in microseconds.
        viewModel.c(b_2.b_3(emptyList(), 10_000_000))
    }

    @After
    fun stop() = stopKoin()

    /**
     * fromMs and toMs go into TrackData unchanged, so each test chooses the trim itself.
     */
    private fun track(fromMs: Long, toMs: Long): TrackData {
        val application = RuntimeEnvironment.getApplication()
        // A random file name gives each call its own URI, and so its own registration with the
        // extractor.
        val uri = Uri.fromFile(File(application.cacheDir, "${UUID.randomUUID()}.m4a").apply { writeBytes(ByteArray(8)) })
        // A 20 s audio source, as the media extractor reads it.
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2).apply { setLong(MediaFormat.KEY_DURATION, 20_000_000) }
        // Only the format is registered here; the empty byte array gives the track no samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(application, uri, null), format, ByteArray(0))
        return TrackData(UUID.randomUUID(), "Track", uri, "Artist", fromMs, toMs)
    }

    /**
     * Polls every 10 ms until effects grows past its earlier size, and gives up after 5 s without
     * failing, so a track that never lands shows up as a failed assertion instead.
     */
    private fun addAndWait(track: TrackData) {
        val before = viewModel.effects.size
        viewModel.addTrack(track)
        val deadline = System.currentTimeMillis() + 5_000
        while (viewModel.effects.size == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // Runs work posted to the main looper, which Robolectric holds back until the looper
            // is idled.
            ShadowLooper.idleMainLooper()
        }
    }

    // Before the player reports its ranges the play position stays at 0.
    @Test
    fun addedTrackLandsOnTheTimelineAtThePlayPosition() {
        addAndWait(track(1_000, 6_000))
        // single() throws unless exactly one effect was added.
        val effect = viewModel.effects.single()
        assertEquals(0L, effect.startOnTimelineMs)
        assertEquals(1_000L, effect.startOnSourceMs)
        // 6 000 − 1 000 = 5 000 ms, taken from the track's own trim.
        assertEquals(5_000L, effect.effectDurationMs)
        assertEquals(listOf(effect), viewModel.effectRepository.effectItems)
        assertTrue(viewModel.hasChanges())
    }

    @Test
    fun trackWithoutEndTakesTheRestOfItsSourceCutToTheVideo() {
        // A toMs of 0 is the "without end" case the test name describes.
        addAndWait(track(2_000, 0))
        val effect = viewModel.effects.single()
        assertEquals(20_000L, effect.sourceDurationMs)
        // The 18 s left of the source from 2 s, cut to the 10 s video.
        assertEquals(10_000L, effect.effectDurationMs)
    }

    @Test
    fun addingIsRefusedWhenTimeRunsOut() {
        // Null means adding is allowed while the timeline is empty.
        assertNull(viewModel.checkAddEffectAvailability())
        addAndWait(track(0, 6_000))
        // Without ranges from the player the position is held at the end of the video.
        assertEquals(10_000, viewModel.getPositionLive().value)
        // With the position at 10 000 ms of a 10 000 ms video, no room is left, so the check
        // returns NotEnoughSpace.
        assertEquals(TimelineMessage.NotEnoughSpace, viewModel.checkAddEffectAvailability())
    }
}
