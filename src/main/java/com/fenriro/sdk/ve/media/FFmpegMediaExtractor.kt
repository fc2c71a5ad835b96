/*
 * Wraps a native ffmpeg demuxer handle behind a MediaExtractor-like API that reads one track,
 * video or audio as chosen in create. create resolves the Uri to a path, opens it natively and
 * returns null on a zero handle. The constructor then calls nativeLoadFormat. trackFormat is
 * assigned only by the two @Keep callbacks, which no Kotlin code calls, so it stays unset unless
 * native code invokes one of them during that call. Samples are read by calling advance,
 * readSampleData, currentSampleTime and isCurrentSampleKeyFrame on the same handle, and release
 * frees it.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import androidx.annotation.Keep
import java.nio.ByteBuffer
import kotlin.properties.Delegates

/**
 * MediaExtractor-like implementation based on ffmpeg.
 */

class FFmpegMediaExtractor private constructor(
    private val handle: Long
) {

    /**
     * Reading this before a format callback has assigned it throws IllegalStateException.
     */
    var trackFormat: MediaFormat by Delegates.notNull()
        private set

    init {
        // Runs during construction, so the format is already loaded when create returns.
        nativeLoadFormat(handle)
    }

    fun release() {
        nativeRelease(handle)
    }

    fun seekTo(timeUs: Long) {
        nativeSeekTo(handle, timeUs)
    }

    fun advance(): Boolean {
        return nativeAdvance(handle)
    }

    fun readSampleData(byteBuffer: ByteBuffer): Int {
        // Resets position to 0 so the native read writes from the start of the buffer.
        byteBuffer.rewind()

        val sampleSize = readCurrentSamples(handle, byteBuffer)

        // Leaves the buffer ready for reading: position 0 and limit equal to the bytes written.
        // For example, a 4096-byte sample gives limit 4096, while -1 gives limit 0 and -1 is still
        // returned.
        byteBuffer.position(0)
        byteBuffer.limit(if (sampleSize != -1) sampleSize else 0)

        return sampleSize
    }

    fun currentSampleTime(): Long {
        return getCurrentSampleTime(handle)
    }

    /**
     * Whether the current sample is a key frame.
     */
    fun isCurrentSampleKeyFrame(): Boolean {
        return isCurrentSampleIFrame(handle)
    }

    @Keep
    private fun onAudioFormatLoaded(mime: String, sampleRate: Int, channelCount: Int, durationUs: Long, csd: ByteArray?) {
        // The native codec name gets an "audio/" prefix, so "aac" becomes "audio/aac".
        val format = MediaFormat.createAudioFormat("audio/$mime", sampleRate, channelCount)
        format.setLong(MediaFormat.KEY_DURATION, durationUs)

        // Audio stores the whole codec-specific data as a single csd-0 buffer, without splitting.
        if (csd != null) {
            val csdBuffer = ByteBuffer.wrap(csd)
            format.setByteBuffer("csd-0", csdBuffer)
        }

        trackFormat = format
    }

    @Keep
    private fun onVideoFormatLoaded(mime: String, width: Int, height: Int, rotation: Int, frameRate: Float, durationUs: Long, csd: ByteArray?) {
        // Unlike audio, the video mime type is mapped through CodecUtils instead of being
        // prefixed.
        val mimeType = CodecUtils.toMimeType(mime)
        val format = MediaFormat.createVideoFormat(mimeType, width, height)
        format.setInteger(MediaFormat.KEY_ROTATION, rotation)
        // Truncates toward zero, so 29.97 fps is stored as 29.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate.toInt())
        format.setLong(MediaFormat.KEY_DURATION, durationUs)

        val estimatedBufferSize = CodecUtils.estimateBufferSize(mimeType, width, height)
        // Sets the input size that a decoder configured from this format allocates per sample.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, estimatedBufferSize)

        csd?.let {
            // The codec data may be split into several buffers, which are stored in order as
            // csd-0, csd-1 and so on.
            val decoderSpecificInfoBuffers = CodecUtils.getInitializationData(mimeType, csd)
            for ((index, csdBuffer) in decoderSpecificInfoBuffers.withIndex()) {
                format.setByteBuffer("csd-$index", ByteBuffer.wrap(csdBuffer))
            }

        }

        trackFormat = format
    }

    private external fun nativeRelease(handle: Long)

    private external fun nativeSeekTo(handle: Long, timeUs: Long)

    private external fun nativeAdvance(handle: Long): Boolean

    private external fun readCurrentSamples(handle: Long, buffer: ByteBuffer): Int

    private external fun getCurrentSampleTime(handle: Long): Long

    private external fun isCurrentSampleIFrame(handle: Long): Boolean

    private external fun nativeLoadFormat(handle: Long)

    companion object {

        init {
            // Loaded when the companion object is initialised, before any external method is used.
            System.loadLibrary("native-ve-sdk")
        }

        @JvmStatic
        fun create(context: Context, uri: Uri, video: Boolean): FFmpegMediaExtractor? {
            // A null path is still passed to nativeInit, as an empty string.
            val path = FFmpegHelper.getSafPathForRead(context, uri).orEmpty()
            val handle = nativeInit(path, video)

            // A zero handle means the native open failed, and the caller receives null instead of
            // an extractor.
            return if (handle != 0L) {
                FFmpegMediaExtractor(handle)
            } else {
                null
            }
        }

        private external fun nativeInit(path: String, isVideo: Boolean): Long
    }

}
