package app.video.player

import app.media.TimedBuffer

/**
 * Receiver of timed buffers. flush is a separate call that takes no buffer.
 */
internal interface FrameSink {
    fun accept(buffer: TimedBuffer)

    fun flush()
}
