/*
 * Runs a single consumer thread that takes sample buffers, flush requests and an end marker from a
 * queue, in order. Each buffer is written to an AudioOutput, and after every write the playback
 * position is reported to the SyncWaiter. While paused, if the output has no room, writing parks
 * on `playCondition`. flush, shutdown and setPlaying run on other threads. flush drains the queue,
 * raises `stopped` to break out of writing and waiting, then queues a Flush that the thread
 * handles by resetting the output and timestamps. `lock` guards play-state changes, the paused
 * wait, the listener callback and flush handling.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import app.effects.media.Rational
import app.media.RecordingParams
import app.media.SimpleAudioSamplesHolder
import app.media.TimedBuffer
import app.playback.sync.SyncWaiter
import app.video.player.FrameSink
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class AudioSinkThread(
    private val sync: SyncWaiter,
    private val audioListener: FrameSink?,
    private val onBufferReleased: () -> Unit,
    private val audioOutput: AudioOutput,
) : Thread("AVPlayerAudioSink") {

    private val lock = ReentrantLock()
    private val playCondition = lock.newCondition()

    /**
     * Capacity Int.MAX_VALUE, so put never blocks producers.
     */
    private val messages = LinkedBlockingQueue<Message2>(Int.MAX_VALUE)

    @Volatile
    private var playing: Boolean = false

    @Volatile
    private var stopped: Boolean = false

    /**
     * Replaced by the first buffer's timestamp only while its numerator is -1, which handleFlush
     * sets. getPosition adds played time to it.
     */
    @Volatile
    private var firstTimestamp = Rational()
    /**
     * Read and written only on this thread, in reportPosition and handleFlush.
     */
    private var lastTimestamp = Rational(-1)

    /**
     * Handed to the SyncWaiter. The output actually plays only if the sync says so and
     * setPlaying(true) is in effect. For example, a `true` callback while paused keeps the output
     * paused.
     */
    private val playingListener: (Boolean) -> Unit = {
        lock.withLock {
            audioOutput.setPlaying(it && isPlaying())
        }
    }

    /**
     * take() blocks while the queue is empty. The loop exits on EndMessage without looking at
     * anything queued after it.
     */
    override fun run() {
        while (true) {
            val message = messages.take()
            if (message is Message2.Samples) {
                writeSamples(message.holder)
            } else if (message is Message2.Flush) {
                handleFlush(message.latch)
            } else if (message is Message2.EndMessage) {
                break
            }
        }
    }

    /**
     * Runs under `lock`, so setPlaying and the listener callback cannot interleave with the reset.
     * Clearing `stopped` last lets later buffers be written again, and the latch is released only
     * after everything is reset.
     */
    private fun handleFlush(latch: CountDownLatch?) {
        lock.withLock {
            audioListener?.flush()
            sync.resetAudioPosition()
            audioOutput.flush()
            firstTimestamp = Rational(-1)
            lastTimestamp = Rational(-1)
            stopped = false
            latch?.countDown()
        }
    }

    /**
     * Gives the listener its own direct copy. put() consumes the source buffer, so both buffers
     * are rewound to position 0: the copy for reading, the source for the output.
     */
    private fun writeSamples(holder: TimedBuffer) {
        val buffer = holder.buffer
        if (firstTimestamp.numerator == -1L) {
            firstTimestamp = holder.timestampSec
        }
        audioListener?.apply {
            val data = ByteBuffer.allocateDirect(buffer.remaining())
            data.put(buffer).rewind()
            buffer.rewind()
            accept(SimpleAudioSamplesHolder(holder.timestampSec, data))
        }
        // A write may accept only part of the buffer, so it is retried until the buffer is empty
        // or a flush sets `stopped`. The position is reported after each attempt.
        while (buffer.hasRemaining() && !stopped) {
            audioOutput.write(buffer)
            reportPosition()
            if (!playing && !stopped && !audioOutput.canWrite()) {
                // Output is full while paused: wait until playback resumes or a flush stops writing
                lock.withLock {
                    while (!playing && !stopped) {
                        playCondition.await()
                    }
                }
            }
        }
        // Runs even when a flush cut writing short, so the engine is told about every buffer this
        // thread takes.
        holder.release()
        onBufferReleased.invoke()
    }

    /**
     * A position that has not changed since the last report is not sent again. Once `stopped` is
     * set, no new wait on the sync is started.
     */
    private fun reportPosition() {
        val position = getPosition() ?: return
        if (stopped || position == lastTimestamp) return
        lastTimestamp = position
        sync.waitForAudio(position, playingListener)
    }

    /**
     * Runs on the caller's thread. Dropped buffers are released without invoking onBufferReleased.
     * Latches of superseded flushes are counted down so their callers return.
     */
    fun flush(latch: CountDownLatch? = null) {
        // Drop pending samples and flushes, but keep a pending end marker
        val drained = ArrayList<Message2>()
        messages.drainTo(drained)
        drained.forEach {
            when (it) {
                is Message2.Samples -> {
                    it.holder.release()
                }

                is Message2.Flush -> {
                    it.latch?.countDown()
                }

                is Message2.EndMessage -> {
                    messages.put(it)
                }
            }
        }
        // Raising `stopped` and signalling under `lock` ends both the write loop and the paused
        // wait. A buffer queued between the drain and the new Flush is released unwritten, because
        // `stopped` stays true until handleFlush.
        stopped = true
        lock.withLock {
            playCondition.signalAll()
        }
        // Called after `stopped` is set, so a wait cut short here is not immediately started again
        // by reportPosition.
        sync.interruptAudioWait()
        messages.put(Message2.Flush(latch))
    }

    /**
     * Converts played frames to seconds past firstTimestamp. With a sample rate of 48000, a
     * position of 24000 gives firstTimestamp + 24000/48000, which is half a second. A negative
     * position gives null.
     */
    fun getPosition(): Rational? {
        val timestamp = audioOutput.getPlaybackPosition()
        return if (timestamp < 0) null
        else firstTimestamp + (Rational(timestamp, RecordingParams.getAudioSampleRate().toLong()))
    }

    fun isPlaying() = playing

    /**
     * Order matters. The output is paused and pending work dropped, then the end marker is queued
     * and the thread joined, so the output is released only after the thread has stopped writing
     * to it. The flush passes no latch.
     */
    fun shutdown() {
        audioOutput.setPlaying(false)
        flush()
        messages.put(Message2.EndMessage)
        join()
        audioOutput.release()
    }

    /**
     * Only resuming needs a signal; pausing is noticed by the write loop itself.
     */
    fun setPlaying(value: Boolean) {
        lock.withLock {
            if (playing != value) {
                playing = value
                audioOutput.setPlaying(value)
                if (value) {
                    playCondition.signalAll()
                }
            }
        }
    }

    fun enqueueSamples(frame: TimedBuffer) {
        messages.put(Message2.Samples(frame))
    }

    /**
     * Sample, flush and end-of-thread messages for the queue.
     */
    private sealed class Message2 {
        data class Samples(val holder: TimedBuffer) : Message2()
        data class Flush(val latch: CountDownLatch?) : Message2()
        object EndMessage : Message2()
    }
}
