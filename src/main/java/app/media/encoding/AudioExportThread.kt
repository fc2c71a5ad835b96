package app.media.encoding

import java.nio.ByteBuffer

/**
 * The thread that feeds mixed audio to the export's audio encoder.
 */
interface AudioExportThread {
    /**
     * Where audio frames are delivered for mixing; null when the thread produces them itself.
     */
    fun getEncoder(): AudioFrameSink?

    fun stopThread()

    fun join()

    interface BufferEncoder {
        fun encodeBuffer(buffer: ByteBuffer, presentationTimeUs: Long)
        fun stopEncoding()
    }

    interface AudioEncoderListener {
        fun onAudioEncodingFinished()
    }
}
