// Stand-in for the engine SDK's audio mixer: decodes each audio with b_2, lays its played part on the
// timeline at its volume and fade (a linear ramp over fade-in and fade-out) and hands out 16-bit PCM
// in the recording format, 1024 frames at a time.
// The engine's per-track filter stages (audioStages) are not applied.
package com.fenriro.sdk.ve.media

import android.content.Context
import app.effects.media.Rational
import app.media.RecordingParams
import app.media.SimpleAudioSamplesHolder
import app.media.TimedBuffer
import app.music.MusicEffect
import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.nio.ByteOrder

class e_2(
    private val context: Context,
    private val audios: List<MusicEffect>,
    private val sink: (TimedBuffer) -> Unit,
    @Suppress("unused") private val audioStages: Map<ParcelUuid, AudioStage>
) {
    @Volatile
    private var cancelled = false

    /** Mixes and delivers every frame; returns when done or cancelled. */
    fun e() {
        val rate = RecordingParams.getAudioSampleRate()
        val channels = RecordingParams.getChannelCount()
        val tracks = audios.mapNotNull { audio -> b_2.b(context, audio.playUri)?.let { audio to it } }
        val totalFrames = audios.maxOfOrNull { (it.startOnTimelineMs + it.effectDurationMs) * rate / 1000 } ?: 0L
        var frame = 0L
        while (frame < totalFrames && !cancelled) {
            val count = minOf(CHUNK_FRAMES.toLong(), totalFrames - frame).toInt()
            val mix = FloatArray(count * channels)
            for ((audio, data) in tracks) mixInto(mix, frame, count, audio, data)
            val buffer = ByteBuffer.allocateDirect(mix.size * 2).order(ByteOrder.nativeOrder())
            mix.forEach { buffer.putShort(it.coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()) }
            buffer.flip()
            sink(SimpleAudioSamplesHolder(Rational(frame, rate.toLong()), buffer))
            frame += count
        }
    }

    /** Cancels e(). */
    fun i() {
        cancelled = true
    }

    private fun mixInto(mix: FloatArray, firstFrame: Long, count: Int, audio: MusicEffect, data: AudioData) {
        val rate = RecordingParams.getAudioSampleRate()
        val channels = RecordingParams.getChannelCount()
        val samples = data.d()
        val startFrame = audio.startOnTimelineMs * rate / 1000
        val endFrame = (audio.startOnTimelineMs + audio.effectDurationMs) * rate / 1000
        for (i in 0 until count) {
            val frame = firstFrame + i
            if (frame < startFrame || frame >= endFrame) continue
            val sourceMs = audio.startOnSourceMs + (frame - startFrame) * 1000.0 / rate
            val sourceFrame = (sourceMs * data.c() / 1000).toLong()
            val gain = audio.volume * fadeGain(audio, (frame - startFrame) * 1000.0 / rate)
            for (ch in 0 until channels) {
                val index = sourceFrame * data.b() + minOf(ch, data.b() - 1)
                if (index >= samples.size) break
                mix[i * channels + ch] += samples[index.toInt()] * gain
            }
        }
    }

    /** 0..1 at [playedMs] into the track: rises over its fade-in, falls over its fade-out. */
    private fun fadeGain(audio: MusicEffect, playedMs: Double): Float {
        val fade = audio.fadeEffect
        val fromEndMs = audio.effectDurationMs - playedMs
        val fadeIn = if (fade.fadeIn > 0 && playedMs < fade.fadeIn) playedMs / fade.fadeIn else 1.0
        val fadeOut = if (fade.fadeOut > 0 && fromEndMs < fade.fadeOut) fromEndMs / fade.fadeOut else 1.0
        return minOf(fadeIn, fadeOut).coerceIn(0.0, 1.0).toFloat()
    }

    private companion object {
        const val CHUNK_FRAMES = 1024
    }
}
