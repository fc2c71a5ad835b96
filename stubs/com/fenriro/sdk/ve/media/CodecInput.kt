// Part of the engine SDK's decoder stand-ins: feeds a MediaCodec from a MediaExtractor; the decoders' shared part.
package com.fenriro.sdk.ve.media

import android.media.MediaCodec
import android.media.MediaExtractor

internal const val CODEC_TIMEOUT_US = 10_000L

/**
 * Queues the extractor's next sample into a free input buffer, or the end of stream once the
 * extractor has no more; returns true when the end of stream was queued.
 */
internal fun MediaCodec.queueNextSample(extractor: MediaExtractor): Boolean {
    val index = dequeueInputBuffer(CODEC_TIMEOUT_US)
    if (index < 0) return false
    val size = extractor.readSampleData(getInputBuffer(index)!!, 0)
    if (size < 0) {
        queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        return true
    }
    queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
    extractor.advance()
    return false
}

/**
 * The decoders' shared part: [play] decodes on the caller's thread until [pause]; a seek is taken up
 * by the decoding loop.
 */
abstract class CodecPlayer : Player {
    protected var codec: MediaCodec? = null
    protected var inputDone = false
    @Volatile protected var paused = false
    @Volatile protected var seekUs = -1L

    override fun seekTo(positionUs: Long) { seekUs = positionUs }

    override fun pause() { paused = true }

    override fun play(): Player.PlaybackState {
        paused = false
        return try {
            decode()
        } catch (e: Exception) {
            Player.PlaybackState.FAILED
        }
    }

    protected abstract fun decode(): Player.PlaybackState
}
