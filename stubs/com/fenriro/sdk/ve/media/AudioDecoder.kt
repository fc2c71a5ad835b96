// Stand-in for the engine SDK's audio decoder: MediaExtractor and MediaCodec decode one audio track
// to PCM. Each buffer goes to the listener under an index and stays taken until setVolume(index)
// gives it back; at most [AudioDecoder.QUEUE_LIMIT] are out at once.
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.effects.media.Rational
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

class AudioDecoder internal constructor(
    private val extractor: MediaExtractor,
    private val track: Int,
    private val listener: b_2
) : CodecPlayer() {
    data class Format(val format: Int, val channelCount: Int, val sampleRate: Int) {
        companion object {
            @JvmStatic
            fun ofDefault() = Format(AudioFormat.ENCODING_PCM_16BIT, 2, 44100)
        }
    }

    interface b_2 : BufferQueue.a_2 {
        fun a(format: Format, dataIndex: Int, data: ByteBuffer, presentationTimeSec: Rational, frameCount: Int)
    }

    private val slots = arrayOfNulls<ByteBuffer>(QUEUE_LIMIT)
    private val free = Semaphore(QUEUE_LIMIT)
    /** Gives back the buffer handed out under [newVolume] (its index). */
    override fun setVolume(newVolume: Int) {
        synchronized(slots) {
            if (slots[newVolume] == null) return
            slots[newVolume] = null
        }
        free.release()
        listener.onBufferQueueStatusUpdated(QUEUE_LIMIT - free.availablePermits())
    }

    override fun decode(): Player.PlaybackState {
        val codec = codec ?: MediaCodec.createDecoderByType(extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME)!!).also {
            extractor.selectTrack(track)
            it.configure(extractor.getTrackFormat(track), null, null, 0)
            it.start()
            codec = it
        }
        val info = MediaCodec.BufferInfo()
        while (!paused) {
            if (seekUs >= 0) {
                extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                codec.flush()
                inputDone = false
                seekUs = -1
            }
            if (!inputDone) inputDone = codec.queueNextSample(extractor)
            val index = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
            if (index >= 0) {
                if (info.size > 0) deliver(codec.outputFormat, codec.getOutputBuffer(index)!!, info)
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return Player.PlaybackState.FINISHED
            }
        }
        return Player.PlaybackState.PAUSED
    }

    private fun deliver(mediaFormat: MediaFormat, output: ByteBuffer, info: MediaCodec.BufferInfo) {
        val encoding = if (mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
        val format = Format(encoding, mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        val bytesPerSample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
        val data = ByteBuffer.allocateDirect(info.size).order(output.order())
        output.position(info.offset).limit(info.offset + info.size)
        data.put(output).rewind()
        free.acquire()
        val slot = synchronized(slots) { slots.indexOfFirst { it == null }.also { slots[it] = data } }
        listener.onBufferQueueStatusUpdated(QUEUE_LIMIT - free.availablePermits())
        listener.a(format, slot, data, Rational(info.presentationTimeUs, 1_000_000), info.size / (bytesPerSample * format.channelCount))
    }

    override fun clear() {
        paused = true
        codec?.run { stop(); release() }
        codec = null
        extractor.release()
    }

    companion object {
        const val QUEUE_LIMIT = 8
    }
}

/** Opens the audio decoders of a source. */
class c_2 {
    /**
     * [extractor] is one already opened on [sourceUri] (null opens it here); [allTracks] gives a decoder
     * for every audio track instead of the first only. [outputFormat] is the format asked for; the
     * listener is told the format each buffer is actually in.
     */
    fun a(
        context: Context,
        sourceUri: Uri,
        extractor: MediaExtractor?,
        listener: AudioDecoder.b_2,
        outputFormat: AudioDecoder.Format,
        allTracks: Boolean
    ): List<AudioDecoder> {
        val probe = extractor ?: MediaExtractor().apply { setDataSource(context, sourceUri, null) }
        val tracks = (0 until probe.trackCount).filter {
            probe.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        }.let { if (allTracks) it else it.take(1) }
        return tracks.mapIndexed { i, track ->
            val source = if (i == 0) probe else MediaExtractor().apply { setDataSource(context, sourceUri, null) }
            AudioDecoder(source, track, listener)
        }
    }
}
