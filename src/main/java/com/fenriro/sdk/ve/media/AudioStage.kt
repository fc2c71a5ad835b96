/*
 * Contract for an audio stage: enqueue timed buffers, seek, flush to a buffer list, release.
 */
package com.fenriro.sdk.ve.media

import app.media.TimedBuffer
import app.effects.media.Rational

interface AudioStage {
    val bufferQueue: BufferQueue
    val isEndOfStream: Boolean
    fun enqueue(src: TimedBuffer)
    fun seekTo(timeUs: Rational)
    fun flush(): List<TimedBuffer>
    fun release()
}
