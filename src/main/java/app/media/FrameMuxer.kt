/*
 * Buffers each track's 16-bit PCM under the instance lock and mixes as soon as every track has
 * bytes queued. deliver copies a known track's frame into its queue, releases the frame in every
 * case and calls mixReady; mixReady sums the common whole-frame prefix of all queues by volume,
 * clamps to 16 bits and timestamps the block from the first frame's time plus the bytes mixed so
 * far.
 */
package app.media

import android.os.ParcelUuid
import app.effects.media.Rational
import app.media.encoding.AudioFrameSink
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Mixes 16-bit PCM of several tracks, each at its volume, into one stream. Audio is handed to
 * [output] as soon as every track has delivered it; the first frame's timestamp starts the stream.
 */
class FrameMuxer(
    private val tracks: List<TrackSpec>,
    private val output: (TimedBuffer) -> Unit
) : AudioFrameSink {

    data class TrackSpec(val id: ParcelUuid, val volume: Float)

    private val pending = tracks.associate { it.id to ByteArrayOutputStream() }
    private var startSec: Rational? = null
    private var mixedBytes = 0L

    @Synchronized
    override fun deliver(destinationUuid: ParcelUuid, frame: TimedBuffer) {
        val queue = pending[destinationUuid]
        if (queue != null) {
            if (startSec == null) startSec = frame.timestampSec
            val data = frame.buffer.duplicate()
            data.rewind()
            val bytes = ByteArray(data.remaining())
            data.get(bytes)
            queue.write(bytes)
        }
        frame.release()
        mixReady()
    }

    private fun mixReady() {
        val blockAlign = RecordingConstants.BLOCK_ALIGN
        // Shortest queue rounded down to whole frames: with BLOCK_ALIGN 4 and queues of 10 and 7
        // bytes, 4 bytes are mixed; one empty track holds everything back.
        val ready = pending.values.minOf { it.size() } / blockAlign * blockAlign
        if (ready == 0) return
        val mix = FloatArray(ready / 2)
        for (track in tracks) {
            val queue = pending.getValue(track.id)
            val bytes = queue.toByteArray()
            val samples = ByteBuffer.wrap(bytes, 0, ready).order(ByteOrder.nativeOrder()).asShortBuffer()
            for (i in mix.indices) mix[i] += samples.get(i) * track.volume
            queue.reset()
            queue.write(bytes, ready, bytes.size - ready)
        }
        val out = ByteBuffer.allocateDirect(ready).order(ByteOrder.nativeOrder())
        mix.forEach { out.putShort(it.coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()) }
        out.flip()
        val bytesPerSecond = blockAlign.toLong() * RecordingConstants.SAMPLE_RATE
        // Example: 4-byte frames at 48000 Hz make 192000 bytes per second, so 96000 bytes already
        // mixed put this block half a second after startSec.
        val timestamp = requireNotNull(startSec) + Rational(mixedBytes, bytesPerSecond)
        mixedBytes += ready
        output(SimpleAudioSamplesHolder(timestamp, out))
    }
}
