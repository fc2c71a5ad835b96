/*
 * Tests TrackDataValidator against audio track URIs. It refuses network URLs, content URIs (as a
 * wrong path), non-audio files, tracks shorter than a minimum given in ms, and non-PCM WAV data.
 * Each test track is a temporary file. Its duration, in microseconds, is registered with
 * Robolectric's MediaExtractor shadow under the file's path, so MediaDurationProvider can read it
 * back.
 */
package app.draft2

import android.media.MediaFormat
import android.net.Uri
import app.media.MediaDurationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class TrackDataValidatorTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val validator = TrackDataValidator(MediaDurationProvider(video = false))

    /**
     * A null durationUs registers no track. The bytes written become the file's content, which the
     * WAV check reads.
     */
    private fun track(name: String, durationUs: Long?, bytes: ByteArray = ByteArray(0)): Uri {
        val file = folder.newFile(name).apply { writeBytes(bytes) }
        if (durationUs != null) {
            val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2)
            format.setLong(MediaFormat.KEY_DURATION, durationUs)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, ByteArray(16))
        }
        return Uri.fromFile(file)
    }

    /**
     * Builds a 36-byte RIFF/WAVE header. The RIFF size is 28, that is 36 minus the 8-byte RIFF
     * header. A 16-byte fmt chunk follows with the given format code, 2 channels and 44100 Hz. Its
     * byte rate is 176400 = 44100 × 2 channels × 2 bytes, with block align 4 and 16 bits per
     * sample.
     */
    private fun wav(formatCode: Short): ByteArray = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(28).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16)
        .putShort(formatCode).putShort(2).putInt(44_100).putInt(176_400).putShort(4).putShort(16)
        .array()

    @Test
    fun longEnoughAudioFilesAndPcmWavAreAccepted() {
        // 5 000 000 µs is 5 s, above the 3 000 ms minimum passed as the second argument.
        assertEquals(TrackCheckResult.ACCEPTABLE, validator.validate(track("song.mp3", 5_000_000L), 3_000L))
        assertEquals(TrackCheckResult.ACCEPTABLE, validator.validate(track("voice.wav", 5_000_000L, wav(1)), 3_000L))
    }

    @Test
    fun eachCheckRejectsInTurn() {
        assertEquals(TrackCheckResult.NETWORK_URL, validator.validate(Uri.parse("https://localhost/song.mp3"), 0L))
        assertEquals(TrackCheckResult.WRONG_PATH, validator.validate(Uri.parse("content://media/audio/1"), 0L))
        // An .mp4 file is refused as a format even though it has a readable duration.
        assertEquals(TrackCheckResult.UNSUPPORTED_FORMAT, validator.validate(track("clip.mp4", 5_000_000L), 0L))
        // 1 000 000 µs is 1 s, below the 3 000 ms minimum.
        assertEquals(TrackCheckResult.MIN_DURATION, validator.validate(track("short.mp3", 1_000_000L), 3_000L))
        // WAV format code 3 is IEEE float. It is refused even though its length passes, while code
        // 1 (PCM) is accepted.
        assertEquals(TrackCheckResult.UNSUPPORTED_FORMAT, validator.validate(track("float.wav", 5_000_000L, wav(3)), 3_000L))
    }
}
