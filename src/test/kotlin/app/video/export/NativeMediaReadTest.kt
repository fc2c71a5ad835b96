package app.video.export

import android.net.Uri
import android.util.Size
import app.config.TestMediaStore
import app.config.startBehindTestLicence
import app.effects.media.RecordingType
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.media.h_2
import app.media2.ScaleType
import app.media2.VideoDrawParams
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.DecodingPlayer
import com.fenriro.sdk.ve.media.FrameSource
import com.fenriro.sdk.ve.media.Player
import com.fenriro.sdk.ve.media.f_2
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What export and playback read through the engine's native media library: a video's key frame
 * times and, without a hardware decoder, its frames as YUV buffers.
 */
@RunWith(RobolectricTestRunner::class)
class NativeMediaReadTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun start() {
        startBehindTestLicence()
    }

    @After
    fun stop() = stopKoin()

    /** The surface lock, which buffer output never takes. */
    private object NoSurface : h_2.a_2 {
        override fun a() = Unit
        override fun b() = Unit
        override fun lock() = Unit
        override fun unlock() = Unit
    }

    /** 4 s at 25 frames a second, a key frame every second. */
    private fun video() = Uri.fromFile(TestMediaStore.makeVideo(tmp.root, "clip", 4))

    @Test
    fun syncTimesFollowTheVideosKeyFrames() {
        SyncTimeReader(RuntimeEnvironment.getApplication(), video(), true).use {
            assertEquals(2_000_000L, it.findNextSyncTime(2_000_000))
            // Between key frames: the first frame at or after the time, the last at or before it.
            assertEquals(1_520_000L, it.findNextSyncTime(1_500_000))
            assertEquals(2_480_000L, it.findPrevSyncTime(2_500_000))
        }
    }

    /** Decodes [uri] as export does without a hardware decoder, giving every buffer back. */
    private fun decode(uri: Uri): Pair<DecoderWorker, List<DecoderEvent>> {
        val events = mutableListOf<DecoderEvent>()
        val range = VideoRecordRange(durationMs = 4000, speed = 1f, sourceUri = uri, playFromMs = 0, playToMs = 4000,
            type = RecordingType.GALLERY, pipApplied = false, containsAudio = true)
        val worker = DecoderWorker(RuntimeEnvironment.getApplication(), VideoDecoderFactory, { NoSurface },
            Size(320, 240), range, object : DecoderWorker.Callback {
                override fun canUseHardware() = false
                override fun onFrame(worker: DecoderWorker, data: DecoderEvent) {
                    events += data
                    if (data is DecoderEvent.BufferEvent) worker.releaseBuffer(data.dataIndex)
                }
            })
        worker.decode()
        return worker to events
    }

    @Test
    fun decodingPausedAtTheFrameItWantedHasFinished() {
        // As the export's preview takes a frame of the first clip (FrameExporter): decoding from
        // 1 s, paused at the first frame at or after it.
        lateinit var decoder: DecodingPlayer
        val times = mutableListOf<Long>()
        val frames = object : FrameSource.FrameListener {
            override fun onFrame(params: DecodeParams, index: Int, data: ByteBuffer, presentationTimeUs: Long, flags: Int) {
                times += presentationTimeUs
                if (presentationTimeUs >= 1_000_000) decoder.pause()
                decoder.setVolume(index)
            }
        }
        val format = object : DecodingPlayer.Listener {
            override fun onSeekPerformed(position: Long) = Unit
            override fun onRangeChanged(range: LongRange, count: Int) = Unit
            override fun onDecodeParamsChanged(params: DecodeParams) = Unit
            override val formatDrawParams = DecodingPlayer.Listener.FormatDrawParams(VideoDrawParams(ScaleType.Fit), Size(320, 240))
        }
        decoder = VideoDecoderFactory.createDecoder(RuntimeEnvironment.getApplication(), video(), f_2(frames), format)
        decoder.seekTo(1_000_000)
        assertEquals(Player.PlaybackState.FINISHED, decoder.play())
        assertEquals(1_000_000L, times.last())
        decoder.clear()
    }

    @Test
    fun softwareDecodingHandsOutEveryFrameAsYuvPlanes() {
        val (worker, events) = decode(video())
        val frames = events.filterIsInstance<DecoderEvent.BufferEvent>()
        assertEquals(100, frames.size)
        assertEquals((0 until 100).map { it * 40_000L }, frames.map { it.presentationTimeUs }.sorted())
        assertEquals(320 * 240 * 3 / 2, frames.first().data.remaining())
        assertEquals(320 to 240, frames.first().decodeParams.let { it.width to it.height })
        assertEquals(4_000_000L, worker.durationUs)
        assertEquals(DecoderEvent.StopEvent, events.last())

        // A file that is no video ends in an error.
        val broken = tmp.newFile("broken.mp4").apply { writeText("no video here") }
        assertTrue(decode(Uri.fromFile(broken)).second.single() is DecoderEvent.ErrorEvent)
    }
}
