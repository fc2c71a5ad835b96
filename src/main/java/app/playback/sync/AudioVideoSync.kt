package app.playback.sync

import android.util.Log
import avplayer.ElapsedClock
import avplayer.WindowTimeline
import effect.timeline.SpeedTimedEffect
import app.editor2.computeTimelineOffset
import app.effects.media.Rational
import app.playback.PlayerState
import app.ui2.TimeUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Позиция ещё не известна. */
private const val TIME_UNSET = Int.MIN_VALUE.toLong()
private const val HEART_BEAT_UNITS = 70L
/**
 * Waiting starts when the gap exceeds 150 but ends only when it drops to 10 or below. For example,
 * a gap of 200 blocks until it shrinks to 10.
 */
private const val WAIT_THRESHOLD_US = 150L
private const val AWAIT_THRESHOLD_US = 10L

/**
 * Синхронизация аудио- и видеопотоков по таймстемпам.
 * Если видео опережает аудио, поток видео ждёт; если аудио опережает видео,
 * воспроизведение аудио приостанавливается, пока видео не догонит.
 */
class AudioVideoSync(
    private val listener: SyncListener,
    private val durationHelper: WindowTimeline,
) : SyncTracker, SyncWaiter {

    var window = 0
    var positionInWindow = 0

    /**
     * These are volatile because awaitVideoReady reads the video position outside the lock on its
     * fast path.
     */
    @Volatile
    private var videoPositionUs = TIME_UNSET

    @Volatile
    private var speedAdjustedVideoPos = TIME_UNSET

    @Volatile
    private var audioPos = TIME_UNSET

    private var skippedFrames = 0

    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    @Volatile
    private var stopped = false

    @Volatile
    private var interrupted = false
    var speedEffects: Iterable<SpeedTimedEffect> = emptyList()

    @Volatile
    var playbackState = PlayerState.IDLE
        set(value) {
            if (field != value) {
                field = value
                listener.onPlaybackStateChanged(value)
            }
        }

    val currentPlaybackState: PlayerState
        get() = playbackState


    override fun notifyReady() {
        listener.onReady()
    }

    override fun interruptAudioWait() {
        // The flag is set before signalling so the woken waiter sees it in its loop condition.
        interrupted = true
        lock.withLock { condition.signalAll() }
    }

    override fun reportPosition() {
        listener.onPositionChanged(window, positionInWindow)
    }

    /**
     * The audio position is kept here; resetAudioPosition clears it separately.
     */
    override fun reset() {
        lock.withLock {
            videoPositionUs = TIME_UNSET
            speedAdjustedVideoPos = TIME_UNSET
        }
    }

    @Throws(InterruptedException::class)
    override fun awaitVideoReady(): Rational {
        // Clearing the flag on entry discards a stopWaiting issued before this call.
        stopped = false
        // TIME_UNSET is negative, so any negative value counts as not yet known.
        if (videoPositionUs < 0) {
            lock.withLock {
                while (!stopped && videoPositionUs < 0) {
                    condition.await()
                }
            }
        }
        // Rational(-1) marks a stopped wait. Otherwise the position is divided by 1000; for
        // example, 2500 gives 2500/1000.
        return if (stopped) Rational(-1) else Rational(videoPositionUs, 1000)
    }

    override fun resetAudioPosition() {
        lock.withLock {
            audioPos = TIME_UNSET
        }
    }

    override fun stopWaiting() {
        stopped = true
        lock.withLock {
            condition.signalAll()
        }
    }

    override fun adjustVideoTimestamp(videoSampletime: Long): Long {
        // Each handled frame pays back one skip, never going below zero.
        skippedFrames = maxOf(skippedFrames - 1, 0)
        val sysUs = ElapsedClock.getUptimeUs()
        val delayUs = TimeUtils.nanosToMicros(sysUs - videoSampletime)
        // A frame more than HEART_BEAT_UNITS behind is given a fresh uptime instead of its own
        // timestamp.
        val result = if (delayUs > HEART_BEAT_UNITS) { ElapsedClock.getUptimeUs() } else { videoSampletime }
        return result
    }

    /**
     * Устанавливает актуальное состояние воспроизведения.
     */
    override fun updatePlaybackState(state: PlayerState) {
        playbackState = state
    }

    override fun isVideoLagging(videoSampletime: Long): Boolean {
        val sysUs = ElapsedClock.getUptimeUs()
        val isLagging = TimeUtils.nanosToMicros(sysUs - videoSampletime) > HEART_BEAT_UNITS
        // Lag only permits skipping while at most 3 skips are outstanding, which bounds
        // consecutive drops.
        return isLagging && skippedFrames <= 3
    }

    override fun syncToWindow(newWindow: Int, positionInWindowMs: Long): Long {
        var sleepUs = 0L
        window = newWindow
        val offsetUs = TimeUtils.nanosToMicros(durationHelper.getWindow(window).startUs)
        // A position before the window start clamps to 0. For example, 300 with an offset of 500
        // gives 0.
        positionInWindow = (positionInWindowMs - offsetUs).coerceAtLeast(0L).toInt()
        lock.withLock {
            videoPositionUs = durationHelper.toGlobalPosition(window, positionInWindow.toLong())
            speedAdjustedVideoPos = speedEffects.computeTimelineOffset(videoPositionUs)
            // This wakes both awaitVideoReady and a paused waitForAudio after video moves.
            condition.signalAll()
            // Video only waits while PLAYING. An unset audioPos is Int.MIN_VALUE, so the gap is
            // huge and video waits for the first audio position.
            if (currentPlaybackState == PlayerState.PLAYING && speedAdjustedVideoPos - audioPos > WAIT_THRESHOLD_US) {
                if (audioPos != TIME_UNSET) {
                    Log.e("AVPlayerAudioToVideoSync", "VIDEO WAIT videoPos: $videoPositionUs videoSpeedPos: $speedAdjustedVideoPos audioSpeedPos: $audioPos delay: ${speedAdjustedVideoPos - audioPos}")
                }
                val sleepUsStart = ElapsedClock.getUptimeUs()
                while (speedAdjustedVideoPos - audioPos > AWAIT_THRESHOLD_US) {
                    condition.await()
                }
                // Returns the time spent blocked, or 0 when no wait happened.
                sleepUs = ElapsedClock.getUptimeUs() - sleepUsStart
            }
        }
        return sleepUs
    }

    @Throws(InterruptedException::class)
    override fun waitForAudio(timestampSec: Rational, playbackController: (Boolean) -> Unit) {
        // Clearing the flag on entry discards an interruptAudioWait issued before this call.
        interrupted = false
        lock.withLock {
            // The timestamp is scaled by 1000; for example, 5/2 becomes 2500.
            audioPos = (timestampSec * defaultTimestamp).toLong()
            condition.signalAll()
            if (!interrupted && audioPos - speedAdjustedVideoPos > WAIT_THRESHOLD_US) {
                if (speedAdjustedVideoPos != TIME_UNSET) {
                    Log.d("AVPlayerAudioToVideoSync", "AUDIO WAIT videoSpeedPos: $speedAdjustedVideoPos audioSpeedPos: $audioPos delay: ${audioPos - speedAdjustedVideoPos}")
                }
                // Playback is paused before blocking and resumed after, even when the wait ends by
                // interruption.
                playbackController(false)
                while (!interrupted && audioPos - speedAdjustedVideoPos > AWAIT_THRESHOLD_US) {
                    condition.await()
                }
                playbackController(true)
            }
        }
    }

    override fun skipFrame() {
        skippedFrames++
        Log.e("AVPlayerAudioToVideoSync", "Skip frame: $skippedFrames")
    }
}
