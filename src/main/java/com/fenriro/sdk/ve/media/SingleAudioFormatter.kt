/*
 * Feeds timed PCM buffers into a native ffmpeg filter graph that converts them from inFormat. Each
 * converted buffer comes back through NativeListener, which wraps it in a reference-counted
 * TimedBuffer and passes it to frameListener. Converted memory is held natively, and
 * nativeReleaseBuffer is called with its index only when the last reference is released, so
 * consumers must release every buffer and every copy. Native return codes are mapped to Status.
 * The listener also records timestamp, the end time of the most recent converted buffer.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import androidx.annotation.Keep
import app.effects.media.Rational
import app.video.export.AudioFrameParams
import app.media.TimedBuffer
import app.editor2.BufferUtils
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Audio frame formatter based on FFMPEG library. Apply custom filters to
 * convert input frames to the required format.
 */

class SingleAudioFormatter(
	val uuid: ParcelUuid,
	private val inFormat: AudioDecoder.Format = AudioDecoder.Format.ofDefault(),
	filterGraph: String,
	waitForNewBuffers: Boolean = false,
	bufferQueue: BufferQueue,
	private val frameListener: (AudioFrameParams) -> Unit
) {

    private val nativeHandle: Long
    /**
     * Bytes per frame across all channels. For example, 2 channels of 16-bit samples give 2 × 2 =
     * 4.
     */
    private val frameSize = inFormat.channelCount * BufferUtils.bytesPerSample(inFormat.format)
    /**
     * Written from the native listener callback, and volatile so other threads read the latest
     * value.
     */
    @Volatile
    private var timestamp: Rational = Rational()

    private val listener = object : NativeListener {
        override fun onAudioBufferConverted(index: Int, data: ByteBuffer, ptsNum: Long, ptsDen: Long, sampleCount: Int) {
            data.rewind()
            // Limits the buffer to the converted bytes. For example, 1024 samples with frameSize 4
            // gives 4096.
            data.limit(sampleCount * frameSize)
            val refCountedBuffer = RefCountedBuffer(Rational(ptsNum, ptsDen), data, index)
            // Update pointer to next buffer pts
            val nextTs = Rational(data.limit().toLong(), inFormat.sampleRate.toLong() * frameSize)
            // Duration is bytes / (sampleRate × frameSize). For example, 4096 / (44100 × 4) =
            // 1024/44100 s, which is added to this buffer's pts. This uses the input format's rate
            // and frame size.
            timestamp = refCountedBuffer.timestampSec + nextTs
            frameListener(AudioFrameParams(uuid, refCountedBuffer))
        }
    }

    init {
        nativeHandle = nativeInit(inFormat, filterGraph, waitForNewBuffers, listener, bufferQueue.nativeHandle)
    }

    /** Converts and sends result to the [frameListener] */
    fun add(buffer: TimedBuffer?): Status {
        return if (buffer != null && buffer.buffer.capacity() > 0) {
            // The buffer's position is passed as the start offset, and remaining bytes divided by
            // frameSize as the sample count. For example, 4096 remaining with frameSize 4 is 1024
            // samples, and any partial frame is dropped by the integer division.
            val result = nativeAdd(nativeHandle, buffer.buffer, buffer.buffer.position(), buffer.buffer.remaining() / frameSize, buffer.timestampSec.numerator, buffer.timestampSec.denominator)
            Status.fromCode(result)
        } else {
            // A null or zero-capacity buffer is sent as a null buffer with zero samples and pts
            // 0/1, keeping the denominator non-zero.
            val result = nativeAdd(nativeHandle, null, 0, 0, 0, 1)
            Status.fromCode(result)
        }
    }

    fun clear() {
        nativeClear(nativeHandle)
    }

    fun flush(): Status {
        val result = nativeFlush(nativeHandle)
        return Status.fromCode(result)
    }

    private external fun nativeInit(inFormat: AudioDecoder.Format, filterGraph: String, waitForNewBuffers: Boolean, listener: NativeListener?, queueHandle: Long): Long

    private external fun nativeReleaseBuffer(nativeHandle: Long, index: Int)

    private external fun nativeAdd(decoder: Long, buffer: ByteBuffer?, index: Int, size: Int, ptsNum: Long, ptsDen: Long): Int

    private external fun nativeClear(nativeHandle: Long)

    private external fun nativeFlush(nativeHandle: Long): Int

    /**
     * Decoding status of buffer
     */
    enum class Status {
        /**
         * Some frames were handled, call method [SingleAudioFormatter.add] again until one of
         * [FINISHED] or [FAILED] status will be returned.
         */
        SUCCESS,

        /**
         * Not all buffers was handled, call method [SingleAudioFormatter.add] again with last buffer.
         */
        RETRY_LATER,

        /**
         * The formatter cannot handle input frame
         */
        FAILED,

        /**
         * All buffers was processed
         */
        FINISHED;

        companion object {
            /**
             * Any code outside 0 to 3 throws IllegalArgumentException.
             */
            fun fromCode(code: Int): Status {
                return when (code) {
                    0 -> FINISHED
                    1 -> SUCCESS
                    2 -> FAILED
                    3 -> RETRY_LATER
                    else -> throw IllegalArgumentException("Not supported type")
                }
            }
        }

    }

    /**
     * Every copy shares the same AtomicInteger, which starts at 1 for the buffer delivered to
     * frameListener.
     */
    private inner class RefCountedBuffer(
        override val timestampSec: Rational,
        override val buffer: ByteBuffer,
        private val dataIndex: Int,
        private val refCount: AtomicInteger = AtomicInteger(1)
    ) : TimedBuffer {

        override fun createCopy(timestampSec: Rational, buffer: ByteBuffer): RefCountedBuffer {
            // Increments before the copy exists, so the count already includes it. For example,
            // the original plus one copy gives 2, and two releases bring it to 0.
            refCount.incrementAndGet()
            return RefCountedBuffer(timestampSec, buffer, dataIndex, refCount)
        }

        override fun release() {
            // The native buffer is returned only when the count reaches exactly zero. Further
            // releases drive it negative without a second native call.
            if (refCount.decrementAndGet() == 0) {
                nativeReleaseBuffer(nativeHandle, dataIndex)
            }
        }
    }

    @Keep
    private interface NativeListener {
        fun onAudioBufferConverted(index: Int, data: ByteBuffer, ptsNum: Long, ptsDen: Long, sampleCount: Int)
    }

    companion object {
        init {
            // Loaded when the companion object is initialised, before any external method is used.
            System.loadLibrary("native-ve-sdk")
        }
    }
}
