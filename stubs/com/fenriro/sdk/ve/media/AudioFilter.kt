// Stand-in for the engine SDK's ffmpeg audio filter stage. The filters need the engine's native
// ffmpeg, so this stage passes buffers through unchanged.
package com.fenriro.sdk.ve.media

import app.effects.media.Rational
import app.media.TimedBuffer

class AudioFilter(val args: List<GalleryArgs>) : AudioStage {
    private val pending = ArrayList<TimedBuffer>()

    override val bufferQueue: BufferQueue = BufferQueue()

    override val isEndOfStream: Boolean
        get() = false

    @Synchronized
    override fun enqueue(src: TimedBuffer) {
        pending += src
    }

    override fun seekTo(timeUs: Rational) = Unit

    @Synchronized
    override fun flush(): List<TimedBuffer> = pending.toList().also { pending.clear() }

    @Synchronized
    override fun release() {
        pending.forEach(TimedBuffer::release)
        pending.clear()
    }
}
