/*
 * Writes audio to a WAV file: a 44-byte zero placeholder comes first, deliver feeds a FrameMuxer
 * with one TrackSpec per input at volume 1.0, whose callback appends each emitted buffer's bytes,
 * and finish() must come last to fill the header and close the file.
 */
package camera.capture

import android.os.ParcelUuid
import app.media.FrameMuxer
import app.media.RecordingConstants
import app.media.TimedBuffer
import app.media.encoding.AudioFrameSink
import app.media.encoding.TrackInput
import java.io.RandomAccessFile

class WavFileWriter(fileName: String, params: List<TrackInput>) : AudioFrameSink {
    private val file: RandomAccessFile = RandomAccessFile(fileName, "rw")

    init {
        // Reserve space for the header, which is written on finish.
        file.setLength(0)
        file.write(ByteArray(WAV_HEADER_SIZE))
    }

    private var finished: Boolean = false
    private val stream: FrameMuxer = FrameMuxer(params.map { FrameMuxer.TrackSpec(it.trackId, volume = 1.0f) }
    ) { buffer: TimedBuffer ->
        if (!finished) {
            // Rewinding copies the whole buffer from position 0 whatever its current position.
            buffer.buffer.rewind()
            val bytes = ByteArray(buffer.buffer.remaining())
            buffer.buffer[bytes]
            file.write(bytes)
        }
        buffer.release()
    }

    override fun deliver(id: ParcelUuid, buffer: TimedBuffer) {
        stream.deliver(id, buffer)
    }

    fun finish() {
        writeWavHeader()
        file.close()
        finished = true
    }

    private fun writeWavHeader() {
        // Everything past the placeholder is sample data; a 1044-byte file gives dataSize 1000.
        val dataSize = file.length().toInt() - WAV_HEADER_SIZE

        file.seek(0)

        file.writeBytes("RIFF")
        // The RIFF size counts everything after this field: 36 header bytes plus data, so 1036
        // here.
        file.write(intToLittleEndianBytes(36 + dataSize))

        file.writeBytes("WAVE")
        file.writeBytes("fmt ")

        // The fmt chunk is 16 bytes, and format code 1 means uncompressed PCM.
        file.write(intToLittleEndianBytes(16))
        file.write(shortToLittleEndianBytes(1.toShort()))
        file.write(shortToLittleEndianBytes(RecordingConstants.CHANNELS.toShort()))
        file.write(intToLittleEndianBytes(RecordingConstants.SAMPLE_RATE))
        // Byte rate is samples per second times bytes per frame.
        file.write(intToLittleEndianBytes(RecordingConstants.SAMPLE_RATE * RecordingConstants.BLOCK_ALIGN))
        file.write(shortToLittleEndianBytes(RecordingConstants.BLOCK_ALIGN.toShort()))
        file.write(shortToLittleEndianBytes((RecordingConstants.BYTES_PER_SAMPLE * 8).toShort()))

        file.writeBytes("data")
        file.write(intToLittleEndianBytes(dataSize))
    }

    private fun intToLittleEndianBytes(data: Int): ByteArray =
        byteArrayOf(
            (data and 0xFF).toByte(),
            (data shr 8 and 0xFF).toByte(),
            (data shr 16 and 0xFF).toByte(),
            (data shr 24 and 0xFF).toByte()
        )

    private fun shortToLittleEndianBytes(data: Short): ByteArray =
        byteArrayOf(
            (data.toInt() and 0xFF).toByte(),
            (data.toInt() ushr 8 and 0xFF).toByte()
        )

    companion object {
        private const val WAV_HEADER_SIZE: Int = 44
    }
}
