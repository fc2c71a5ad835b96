/*
 * Connects a background sample-writing thread (AudioSinkThread) with a PlayerEngine that feeds it.
 * Kotlin runs the initializers in the order they are declared: the thread is built and started,
 * then the PlaybackControl adapter, then the engine is built and started. The engine reaches the
 * thread and the SyncWaiter only through `control`. The thread calls back into the engine each
 * time it finishes with a buffer. Callers drive playback through release, flush, setSources,
 * setEffects and setPlaying; only setPlaying goes straight to the thread.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import app.effects.media.Rational
import app.media.TimedBuffer
import app.playback.sync.SyncWaiter
import app.video.player.FrameSink
import com.fenriro.sdk.core.effects.FadeEffect
import app.music.MusicEffect
import effect.timeline.SpeedTimedEffect
import java.util.UUID
import java.util.concurrent.CountDownLatch

internal class AudioPlayback(
    context: Context,
    audioListener: FrameSink?,
    sync: SyncWaiter,
    outputProvider: AudioOutputProvider,
) {
    /**
     * The lambda reads `engine` only when it is invoked, not here. Samples can enter the thread
     * only through `control.enqueueSamples`, and `control` is handed only to the engine.
     */
    private val sinkThread = AudioSinkThread(
        sync = sync,
        audioListener = audioListener,
        onBufferReleased = {
            engine.onBufferReleased()
        },
        audioOutput = outputProvider.provide(),
    )

    /**
     * Starting the consumer before the engine exists means samples the engine queues at start are
     * already being drained.
     */
    init {
        sinkThread.start()
    }

    /**
     * Adapts engine requests onto the thread and the SyncWaiter. getSyncTime blocks in
     * `sync.awaitVideoReady`, and resetSync releases waiters through `stopWaiting`.
     */
    private val control = object : PlaybackControl {
        override fun shutdown() {
            sinkThread.shutdown()
        }

        override fun enqueueSamples(frame: TimedBuffer) {
            sinkThread.enqueueSamples(frame)
        }

        override fun flush(latch: CountDownLatch) {
            sinkThread.flush(latch)
        }

        override fun resetSync() {
            sync.stopWaiting()
        }

        override fun getSyncTime(): Rational {
            return sync.awaitVideoReady()
        }

        override fun getPosition(): Rational? {
            return sinkThread.getPosition()
        }
    }

    private val engine: PlayerEngine = PlayerEngine(context, control)

    init {
        engine.start()
    }

    /**
     * Stored as passed, null included, so the equality check in setSources can skip repeated
     * identical lists.
     */
    private var sources: List<AudioSource>? = null

    fun release() {
        engine.release()
    }

    /**
     * Blocks the caller until the latch given to the engine is counted down. On the
     * `control.flush` path, that happens on the sink thread once the output is cleared, or when a
     * newer flush drops this request.
     */
    fun flush() {
        CountDownLatch(1)
            .also {
                engine.flush(it)
            }.await()
    }

    /**
     * Null is forwarded as an empty list but kept as null. So setting null and then emptyList()
     * still reaches the engine twice, because null != emptyList().
     */
    fun setSources(value: List<AudioSource>?) {
        if (sources == value) return
        sources = value
        engine.setSources(value ?: emptyList())
    }

    /**
     * Bypasses the engine and pauses or resumes the output and the paused-write wait directly.
     */
    fun setPlaying(value: Boolean) {
        sinkThread.setPlaying(value)
    }

    fun setEffects(value: Iterable<SpeedTimedEffect>) {
        engine.setEffects(value)
    }

    /**
     * One `playUri` serves as both playUri and sourceUri, and effectDurationMs also serves as
     * normalSpeedEffectDurationMs.
     */
    data class AudioSource(
        override val uuid: ParcelUuid,
        override val playUri: Uri,
        override val startOnSourceMs: Long,
        override val effectDurationMs: Long,
        override val startOnTimelineMs: Long,
        override val volume: Float,
        override val fadeEffect: FadeEffect,
        val isSpeedAffected: Boolean,
    ) : MusicEffect {
        override val sourceUri: Uri = playUri
        override val normalSpeedEffectDurationMs: Long = effectDurationMs

        companion object {
            /**
             * Built once when the companion is initialized, so every use shares the same random
             * uuid. Its timeline start is Int.MAX_VALUE ms, which is 2147483647.
             */
            val DEFAULT = AudioSource(
                uuid = ParcelUuid(UUID.randomUUID()),
                playUri = Uri.EMPTY,
                startOnSourceMs = 0L,
                effectDurationMs = 1L,
                startOnTimelineMs = Int.MAX_VALUE.toLong(),
                volume = 1f,
                fadeEffect = FadeEffect.createDefault(),
                isSpeedAffected = false,
            )

            /**
             * Copies the source's normalSpeedEffectDurationMs, not any speed-adjusted duration,
             * and always sets isSpeedAffected to false.
             */
            fun create(source: MusicEffect) = AudioSource(
                uuid = source.uuid,
                playUri = source.playUri,
                startOnSourceMs = source.startOnSourceMs,
                effectDurationMs = source.normalSpeedEffectDurationMs,
                startOnTimelineMs = source.startOnTimelineMs,
                volume = source.volume,
                fadeEffect = source.fadeEffect,
                isSpeedAffected = false,
            )
        }
    }
}
