package app.editor2

import android.media.AudioFormat
import app.media.RecordingParams
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/**
 * Frame times in ns and PCM sizes in bytes, in the recording format of [RecordingParams].
 */
object BufferUtils {

    /**
     * Duration of [frames] slots of the export's time tables, a millisecond each, played at [speed].
     */
    @JvmStatic
    fun frameDuration(frames: Int, speed: Float): Long =
        (frames * TimeUnit.MILLISECONDS.toNanos(1) / speed).toLong()

    /**
     * A source offset in ns as it lasts when played at [speed].
     */
    @JvmStatic
    fun computeSpeedOffset(offsetNanos: Int, speed: Float): Long = (offsetNanos / speed).toLong()

    /**
     * PCM bytes of [durationNanos], rounded down to a multiple of [alignment].
     */
    @JvmStatic
    fun alignedSize(durationNanos: Long, alignment: Int): Int {
        val size = RecordingParams.toVideoFrameCount(durationNanos)
        return size - size % alignment
    }

    @JvmStatic
    fun createSilence(durationNanos: Long): ByteBuffer =
        ByteBuffer.allocateDirect(maxOf(RecordingParams.toVideoFrameCount(durationNanos), 0))
            .order(ByteOrder.nativeOrder())

    @JvmStatic
    fun bytesPerSample(encoding: Int): Int = when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_16BIT -> 2
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> throw IllegalArgumentException("Unsupported PCM encoding $encoding")
    }

    @JvmStatic
    fun bytesPerFrame(encoding: Int): Int = bytesPerSample(encoding)
}
