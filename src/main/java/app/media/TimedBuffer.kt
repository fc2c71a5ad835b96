/*
 * A releasable byte buffer stamped with a rational time in seconds; a copy can change the time and
 * optionally the buffer.
 */
package app.media

import app.effects.media.Rational
import java.nio.ByteBuffer

interface TimedBuffer : Releasable {
    val timestampSec: Rational

    val buffer: ByteBuffer

    override fun release()

    fun createCopy(timestampSec: Rational, buffer: ByteBuffer = this.buffer): TimedBuffer
}
