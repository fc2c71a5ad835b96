// Stand-in for the engine SDK's audio decoder: MediaExtractor and MediaCodec decode the first audio track to 16-bit PCM.
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.effects.media.Rational
import app.media.RecordingParams
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object b_2 {
    /**
     * AS_IS keeps the decoded PCM; NORMALIZED converts it to the recording format (rate and
     * channels of RecordingParams); REDUCED keeps one mono peak per 10 ms, for waveforms.
     */
    enum class b_3 { AS_IS, NORMALIZED, REDUCED }

    /** The audio of [uri] between [start] and [end], in seconds. */
    @JvmStatic
    fun g(context: Context, uri: Uri, mode: b_3, start: Rational, end: Rational): AudioData {
        val audio = b(context, uri, mode) ?: throw IOException("No audio in $uri")
        val frame = audio.b() * 2
        val frames = audio.byteBuffer.limit() / frame
        fun offset(time: Rational) = (time.toDouble() * audio.c()).toInt().coerceIn(0, frames) * frame
        val from = offset(start)
        val slice = audio.byteBuffer.duplicate().apply { position(from); limit(maxOf(from, offset(end))) }.slice()
        return AudioData(slice.order(ByteOrder.LITTLE_ENDIAN), audio.b(), audio.c())
    }

    @JvmStatic
    @JvmOverloads
    fun b(context: Context, uri: Uri, mode: b_3 = b_3.AS_IS): AudioData? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val pcm = ByteArrayOutputStream()
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) inputDone = codec.queueNextSample(extractor)
                    val o = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        codec.outputFormat.let {
                            channels = it.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            rate = it.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            if (it.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                it.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
                            ) return null
                        }
                    } else if (o >= 0) {
                        val out = codec.getOutputBuffer(o)!!
                        val bytes = ByteArray(info.size)
                        out.position(info.offset)
                        out.get(bytes)
                        pcm.write(bytes)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                codec.stop()
            } finally {
                codec.release()
            }
            val data = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            val decoded = AudioData(data, channels, rate)
            return when (mode) {
                b_3.AS_IS -> decoded
                b_3.NORMALIZED -> normalize(decoded)
                b_3.REDUCED -> reduce(decoded)
            }
        } finally {
            extractor.release()
        }
    }

    private fun normalize(audio: AudioData): AudioData {
        val samples = audio.d()
        val channels = audio.b()
        val rate = RecordingParams.getAudioSampleRate()
        val outChannels = RecordingParams.getChannelCount()
        val outFrames = (samples.size / channels.toLong() * rate / audio.c()).toInt()
        val out = ByteBuffer.allocate(outFrames * outChannels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until outFrames) {
            val source = (i.toLong() * audio.c() / rate).toInt() * channels
            for (c in 0 until outChannels) out.putShort(samples[source + minOf(c, channels - 1)])
        }
        out.flip()
        return AudioData(out, outChannels, rate)
    }

    private fun reduce(audio: AudioData): AudioData {
        val samples = audio.d()
        val block = maxOf(1, audio.c() / 100) * audio.b()
        val peaks = ByteBuffer.allocate((samples.size + block - 1) / block * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (start in samples.indices step block) {
            var peak = 0
            for (i in start until minOf(start + block, samples.size)) peak = maxOf(peak, abs(samples[i].toInt()))
            peaks.putShort(minOf(peak, Short.MAX_VALUE.toInt()).toShort())
        }
        peaks.flip()
        return AudioData(peaks, 1, 100)
    }
}
