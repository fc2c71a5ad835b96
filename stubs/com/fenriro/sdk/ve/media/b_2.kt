// Stand-in for the engine SDK's audio decoder: MediaExtractor and MediaCodec decode the first audio track to 16-bit PCM.
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object b_2 {
    /** AS_IS keeps the decoded PCM; REDUCED keeps one mono peak per 10 ms, for waveforms. */
    enum class b_3 { AS_IS, REDUCED }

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
            return if (mode == b_3.AS_IS) decoded else reduce(decoded)
        } finally {
            extractor.release()
        }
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
