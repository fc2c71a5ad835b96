/*
 * Contract for handing out ByteBuffers tagged with an integer index and for taking them back by
 * that index.
 */
package app.media

import java.nio.ByteBuffer

interface MediaBufferProvider {
    data class MediaBuffer(val index: Int, val data: ByteBuffer)

    fun hasNextBuffer(): Boolean

    fun dequeueBuffer(size: Int): MediaBuffer?

    fun releaseBuffer(id: Int)
}
