/*
 * Receives timed buffers one by one, with a separate flush call.
 */
package app.video.player

import app.media.TimedBuffer

interface FrameSink {
    fun accept(buffer: TimedBuffer)

    fun flush()
}
