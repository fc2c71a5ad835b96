/*
 * Lets the engine queue, flush and drop samples on the sink thread, and read audio position and
 * sync time.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import app.effects.media.Rational
import app.media.TimedBuffer
import java.util.concurrent.CountDownLatch

internal interface PlaybackControl {
    fun shutdown()
    fun enqueueSamples(frame: TimedBuffer)
    fun flush(latch: CountDownLatch)
    fun resetSync()
    fun getSyncTime(): Rational
    fun getPosition(): Rational?
}
