// Stand-in for the engine SDK's audio mixer for export: each music effect's audio is decoded
// (MediaExtractor + MediaCodec), brought to 16-bit stereo at 44.1 kHz (nearest sample), passed
// through the stage given for its uuid, scaled by its volume and summed onto the timeline; the
// mix goes out in frames of 1024, in timeline order.
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.ParcelUuid
import app.effects.media.Rational
import app.media.TimedBuffer
import app.music.MusicEffect
import java.nio.ByteBuffer
import java.nio.ByteOrder

class e_2(
    private val context: Context,
    private val audios: List<MusicEffect>,
    private val onFrame: (TimedBuffer) -> Unit,
    private val stages: Map<ParcelUuid, AudioStage>
) {
    @Volatile private var cancelled = false

    /** Mixes until the last audio ends or [i] is called. */
    fun e() {
        val tracks = audios.map { Track(it) }
        try {
            val end = audios.maxOfOrNull { toFrames(it.startOnTimelineMs + it.effectDurationMs) } ?: 0L
            var frame = 0L
            while (frame < end && !cancelled) {
                val count = minOf(CHUNK.toLong(), end - frame).toInt()
                val mix = IntArray(count * 2)
                tracks.forEach { it.mixInto(mix, frame) }
                val out = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.LITTLE_ENDIAN)
                mix.forEach { out.putShort(it.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) }
                out.rewind()
                onFrame(Frame(Rational(frame, RATE.toLong()), out))
                frame += count
            }
        } finally {
            tracks.forEach { it.release() }
        }
    }

    fun i() { cancelled = true }

    private inner class Track(private val effect: MusicEffect) {
        private val start = toFrames(effect.startOnTimelineMs)
        private val end = start + toFrames(effect.effectDurationMs)
        private val extractor = MediaExtractor()
        private var codec: MediaCodec? = null
        private var pending = ShortArray(0)
        private var read = 0
        private var phase = 0.0
        private var ended = false
        private var inputDone = false

        init {
            extractor.setDataSource(context, effect.playUri, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            if (track == null) ended = true else {
                val format = extractor.getTrackFormat(track)
                extractor.selectTrack(track)
                extractor.seekTo(effect.startOnSourceMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
                    configure(format, null, null, 0)
                    start()
                }
            }
        }

        fun mixInto(mix: IntArray, from: Long) {
            for (i in 0 until mix.size / 2) {
                val t = from + i
                if (t < start || t >= end) continue
                if (read + 2 > pending.size && !fill()) return
                mix[2 * i] += (pending[read] * effect.volume).toInt()
                mix[2 * i + 1] += (pending[read + 1] * effect.volume).toInt()
                read += 2
            }
        }

        /** Decodes until there is a stereo frame to read; false once the audio has no more. */
        private fun fill(): Boolean {
            val codec = codec ?: return false
            val info = MediaCodec.BufferInfo()
            while (!ended && !cancelled) {
                val input = if (inputDone) -1 else codec.dequeueInputBuffer(TIMEOUT_US)
                if (input >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(input)!!, 0)
                    inputDone = size < 0
                    if (inputDone) codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    else { codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0); extractor.advance() }
                }
                val output = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (output < 0) continue
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) ended = true
                if (info.size > 0) {
                    val buffer = codec.getOutputBuffer(output)!!.apply { position(info.offset); limit(info.offset + info.size) }
                    val stereo = toStereo(codec.outputFormat, buffer)
                    codec.releaseOutputBuffer(output, false)
                    append(throughStage(stereo, info.presentationTimeUs))
                    if (read + 2 <= pending.size) return true
                } else codec.releaseOutputBuffer(output, false)
            }
            return read + 2 <= pending.size
        }

        private fun toStereo(format: MediaFormat, buffer: ByteBuffer): ShortArray {
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val float = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
            val samples = if (float) {
                val f = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
                ShortArray(f.remaining()) { (f.get(it) * Short.MAX_VALUE).toInt().coerceIn(-32768, 32767).toShort() }
            } else {
                val s = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
                ShortArray(s.remaining()).also { s.get(it) }
            }
            val frames = samples.size / channels
            val step = format.getInteger(MediaFormat.KEY_SAMPLE_RATE).toDouble() / RATE
            val out = ArrayList<Short>()
            while (phase < frames) {
                val base = phase.toInt() * channels
                out += samples[base]
                out += samples[base + if (channels > 1) 1 else 0]
                phase += step
            }
            phase -= frames
            return out.toShortArray()
        }

        private fun throughStage(stereo: ShortArray, timeUs: Long): ShortArray {
            val stage = stages[effect.uuid] ?: return stereo
            val data = ByteBuffer.allocateDirect(stereo.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            data.asShortBuffer().put(stereo)
            stage.enqueue(Frame(Rational(timeUs, 1_000_000), data))
            return stage.flush().flatMap { out ->
                val s = out.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                ShortArray(s.remaining()).also { s.get(it); out.release() }.asList()
            }.toShortArray()
        }

        private fun append(samples: ShortArray) {
            pending = pending.copyOfRange(read, pending.size) + samples
            read = 0
        }

        fun release() {
            codec?.run { stop(); release() }
            extractor.release()
            stages[effect.uuid]?.release()
        }
    }

    private class Frame(override val timestampSec: Rational, override val buffer: ByteBuffer) : TimedBuffer {
        override fun release() = Unit
        override fun createCopy(timestampSec: Rational, buffer: ByteBuffer): TimedBuffer = Frame(timestampSec, buffer)
    }

    private companion object {
        const val RATE = 44100
        const val CHUNK = 1024
        const val TIMEOUT_US = 10_000L
        fun toFrames(ms: Long) = ms * RATE / 1000
    }
}
