/*
 * Produces the playback audio on a handler thread of its own, which owns every reader and all
 * position state. A pump runs every CHUNK_MS. It first asks control for a sync time, then tops the
 * queue up to MAX_QUEUED chunks, and onBufferReleased lowers that count as the sink consumes them.
 * setSources and flush clear positioned, so the next pump seeks every reader from a new sync time.
 * start must run before any other method, because it creates the handler.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.editor2.computeTimelineOffsetTime
import app.effects.media.Rational
import app.media.RecordingParams
import app.media.SimpleAudioSamplesHolder
import audio.AudioEffectUtils
import effect.timeline.SpeedTimedEffect
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Decodes the audio sources on its own thread, mixes them by their place on the timeline into
 * 16-bit stereo chunks at the output rate and hands them to control, a few chunks ahead of the sink.
 * Silence is produced where no source plays, so the audio clock keeps running.
 */
internal class PlayerEngine(
    private val context: Context,
    private val control: PlaybackControl,
) {
    private val thread = HandlerThread("AVPlayerAudioEngine")
    private lateinit var handler: Handler
    /**
     * Counts chunks handed to control but not yet released; it is changed both by the pump and by
     * onBufferReleased, so it is atomic.
     */
    private val queued = AtomicInteger(0)
    private val rate = RecordingParams.getAudioSampleRate()
    /**
     * For example, 48000 Hz gives 48000 × 20 / 1000 = 960 frames, or 1920 shorts in stereo.
     */
    private val chunkFrames = rate * CHUNK_MS / 1000

    private var sources: List<AudioPlayback.AudioSource> = emptyList()
    private var readers: List<SourceReader> = emptyList()
    private var speedEffects: List<SpeedTimedEffect> = emptyList()
    /**
     * The timeline time, in ms, of the next chunk's first frame.
     */
    private var timelineMs = 0L
    /**
     * The speed-mapped time of the first chunk after a reposition; later chunk timestamps add
     * framesWritten/rate to it.
     */
    private var startTimestamp = Rational()
    private var framesWritten = 0L
    private var positioned = false

    private val pump = object : Runnable {
        override fun run() {
            if (!positioned) reposition()
            // Fills until MAX_QUEUED chunks are outstanding, so with 3 queued it adds 5; nothing
            // is queued until a sync time is known.
            while (positioned && queued.get() < MAX_QUEUED) {
                control.enqueueSamples(nextChunk())
                queued.incrementAndGet()
            }
            // Reschedules itself on every tick, so a reposition that failed is retried; release
            // removes it.
            handler.postDelayed(this, CHUNK_MS.toLong())
        }
    }

    fun start() {
        thread.start()
        // handler is lateinit and set only here, so setSources, setEffects, flush and release must
        // come after start.
        handler = Handler(thread.looper)
        handler.post(pump)
    }

    fun onBufferReleased() {
        // Clamped at zero, so a buffer released after flush has reset the count cannot push it
        // negative.
        queued.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    fun setSources(value: List<AudioPlayback.AudioSource>) {
        // Runs on the engine thread, so readers are never swapped while a chunk is being mixed.
        handler.post {
            readers.forEach(SourceReader::release)
            sources = value
            // A source that fails to open gets no reader and is left out of the mix.
            readers = value.mapNotNull(::openReader)
            // The new readers are not seeked here; the next pump repositions them.
            positioned = false
        }
    }

    fun setEffects(value: Iterable<SpeedTimedEffect>) {
        // toList takes a copy, so later changes to the caller's collection do not reach the
        // engine; the effects are applied at the next reposition.
        handler.post { speedEffects = value.toList() }
    }

    /**
     * The sink drops what it holds and the engine starts again from the position the video reports.
     */
    fun flush(latch: CountDownLatch) {
        // Running on the engine thread between pump ticks means no chunk from the old position is
        // queued after the sink flushes.
        handler.post {
            control.flush(latch)
            // The sink now holds nothing, so the outstanding count restarts at zero.
            queued.set(0)
            positioned = false
        }
    }

    fun release() {
        control.resetSync()
        handler.post {
            // Drops the pending pump and any other posts, so nothing touches the readers after
            // they are released.
            handler.removeCallbacksAndMessages(null)
            readers.forEach(SourceReader::release)
            readers = emptyList()
            control.shutdown()
            thread.quitSafely()
        }
    }

    private fun openReader(source: AudioPlayback.AudioSource): SourceReader? =
        try {
            // A source that cannot be opened, or that has no audio track, is logged and skipped
            // instead of stopping playback.
            SourceReader(context, source)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot decode ${source.playUri}", e)
            null
        }

    private fun reposition() {
        // Rational(-1) means the wait was stopped; the next pump asks again.
        val syncTime = control.getSyncTime()
        if (syncTime.numerator < 0) return
        // The sync time is in seconds, so 5/2 gives a timelineMs of 2500.
        timelineMs = (syncTime * Rational(1000)).toLong()
        startTimestamp = speedEffects.computeTimelineOffsetTime(syncTime)
        framesWritten = 0L
        readers.forEach { reader ->
            val source = reader.source
            // Seeks as far into the source as the timeline has passed its start. With
            // startOnSourceMs 1000, startOnTimelineMs 3000 and timelineMs 5000 it seeks to 3000; a
            // source that starts later seeks to its own start.
            reader.seekTo(source.startOnSourceMs + (timelineMs - source.startOnTimelineMs).coerceAtLeast(0L))
        }
        positioned = true
    }

    private fun nextChunk(): SimpleAudioSamplesHolder {
        // Interleaved stereo floats in 16-bit sample scale, summed over all sources.
        val mix = FloatArray(chunkFrames * 2)
        readers.forEach { reader ->
            val source = reader.source
            // The first frame of this chunk where the source plays, clamped to the chunk. A source
            // starting 5 ms after timelineMs at 48000 Hz gives 240.
            val first = ((source.startOnTimelineMs - timelineMs) * rate / 1000).coerceIn(0L, chunkFrames.toLong()).toInt()
            // The exclusive end frame; when end is not past first, the source does not overlap
            // this chunk.
            val end = ((source.startOnTimelineMs + source.effectDurationMs - timelineMs) * rate / 1000)
                .coerceIn(0L, chunkFrames.toLong()).toInt()
            if (end > first) {
                // Gain is read once per chunk, at the time of its first playing frame, so it
                // changes in CHUNK_MS steps.
                val gain = AudioEffectUtils.getVolume(source, (timelineMs + first * 1000L / rate).toInt())
                reader.mixInto(mix, first, end - first, gain)
            }
        }
        val data = ByteBuffer.allocateDirect(mix.size * 2).order(ByteOrder.nativeOrder())
        // Clamping stops loud overlapping sources from wrapping around the short range.
        mix.forEach { data.putShort(it.coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()) }
        data.rewind()
        // Counting in frames keeps the timestamp exact; after three 960-frame chunks at 48000 Hz
        // it is 0.06 s past startTimestamp.
        val timestamp = startTimestamp + Rational(framesWritten, rate.toLong())
        framesWritten += chunkFrames
        // Speed effects shape only startTimestamp at reposition, while the timeline advances in
        // plain ms.
        timelineMs += CHUNK_MS
        return SimpleAudioSamplesHolder(timestamp, data)
    }

    /**
     * One source decoded with MediaCodec; samples are taken at the output rate by nearest
     * neighbour, mono is copied to both channels.
     */
    private inner class SourceReader(context: Context, val source: AudioPlayback.AudioSource) {
        private val extractor = MediaExtractor().apply { setDataSource(context, source.playUri, null) }
        /**
         * Uses the first track whose MIME starts with audio/; if there is none, first throws, and
         * openReader catches it.
         */
        private val trackIndex = (0 until extractor.trackCount)
            .first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
        private val format: MediaFormat = extractor.getTrackFormat(trackIndex)
        private val codec: MediaCodec
        private val info = MediaCodec.BufferInfo()
        /**
         * These are vars because a format change reported by the decoder overwrites them.
         */
        private var sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        private var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        private var pcm = ShortArray(0)
        /**
         * A fractional frame index into pcm, which holds the current decoded buffer interleaved.
         */
        private var pcmPos = 0.0
        private var inputDone = false
        private var outputDone = false

        init {
            extractor.selectTrack(trackIndex)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
        }

        fun seekTo(sourceMs: Long) {
            // The extractor takes microseconds and lands on a nearby sync sample, not the exact
            // ms; the codec flush drops buffers from the old position.
            extractor.seekTo(sourceMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            codec.flush()
            pcm = ShortArray(0)
            pcmPos = 0.0
            inputDone = false
            outputDone = false
        }

        fun mixInto(mix: FloatArray, offset: Int, frames: Int, gain: Float) {
            // Source frames per output frame. From 44100 Hz to 48000 Hz this is about 0.919, so
            // some source frames are used twice.
            val step = sourceRate.toDouble() / rate
            for (i in offset until offset + frames) {
                // The overshoot past a buffer carries into the next one. The empty initial pcm
                // triggers the first decode, and at end of stream the rest of the range stays
                // unmixed.
                while (pcmPos.toInt() >= pcm.size / channels) {
                    pcmPos -= pcm.size / channels
                    pcm = decodeNext() ?: return
                }
                val frame = pcmPos.toInt() * channels
                mix[i * 2] += pcm[frame] * gain
                // Mono uses one sample for both sides; any channels beyond the second are ignored.
                mix[i * 2 + 1] += pcm[frame + if (channels > 1) 1 else 0] * gain
                pcmPos += step
            }
        }

        private fun decodeNext(): ShortArray? {
            // Feeds and drains the codec until a buffer holding at least one frame comes out or
            // the stream ends.
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                        // At end of track, a single empty end-of-stream input buffer is queued and
                        // no more input is read.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                // A format change carries no samples; it only updates the rate and channel count
                // that mixInto uses.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sourceRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIndex >= 0) {
                    // A buffer flagged end of stream may still hold the last samples, so it is
                    // copied before the loop ends.
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    val buffer = codec.getOutputBuffer(outIndex)!!
                    buffer.position(info.offset).limit(info.offset + info.size)
                    // The output is read as 16-bit samples, two bytes each.
                    val samples = ShortArray(info.size / 2)
                    buffer.order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
                    codec.releaseOutputBuffer(outIndex, false)
                    // Buffers shorter than one frame are skipped; once outputDone is set, the loop
                    // ends with null.
                    if (samples.size >= channels) return samples
                }
            }
            return null
        }

        fun release() {
            codec.release()
            extractor.release()
        }
    }

    private companion object {
        const val TAG = "PlayerEngine"
        /**
         * Both the chunk length and the pump period; at most MAX_QUEUED × CHUNK_MS = 160 ms of
         * audio is queued ahead.
         */
        const val CHUNK_MS = 20
        const val MAX_QUEUED = 8
        /**
         * Each codec dequeue waits up to 10 ms.
         */
        const val TIMEOUT_US = 10_000L
    }
}
