package app.media

import app.effects.media.Rational
import java.nio.ByteBuffer

data class SimpleAudioSamplesHolder(
    override val timestampSec: Rational,
    override val buffer: ByteBuffer
) : TimedBuffer {

    /**
     * The given buffer is stored as passed, without duplication.
     */
    override fun createCopy(timestampSec: Rational, buffer: ByteBuffer) =
        SimpleAudioSamplesHolder(timestampSec, buffer)

    companion object {
        // Zero-length buffer with a default Rational timestamp.
        private val EMPTY = SimpleAudioSamplesHolder(Rational(), ByteBuffer.allocate(0))
    }
}
