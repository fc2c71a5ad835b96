/*
 * Maps time through a list of speed effects: the gaps between effects run at normal speed, while
 * time inside an effect is scaled by its speed. The Rational variants wrap the millisecond
 * functions. Both functions skip open-ended effects.
 */
package app.editor2

import app.effects.media.Rational
import effect.timeline.SpeedTimedEffect
import kotlin.math.max
import kotlin.math.min

private val ONE_SECOND = Rational(1000,1)

/**
 * Walks playback time forward from offsetMs and returns source time. For example, an effect from
 * 1000 to 3000 at speed 2 with position 2000 gives a gap of 1000, then a source span of 2000 that
 * costs 1000, so the result is 3000.
 */
fun Iterable<SpeedTimedEffect>.computeTimelineOffset(initialPositionMs: Long, offsetMs: Long = 0L): Long {
    var remainsMs = initialPositionMs
    var resultOffsetMs = 0L
    var prevEffect: SpeedTimedEffect? = null
    for (effect in this) {
        if (effect.isOpenEnded) {
            continue
        }
        if (offsetMs > effect.endTotal) {
            continue
        }
        val effStart = max(effect.startTotal.toLong(), offsetMs)
        // Effects are taken in iteration order; an overlapping or earlier effect gives a negative
        // gap, which is clamped to zero, and a gap can never use more than the time that remains.
        val timeToNextEffectMs = (if (prevEffect == null) {
            effStart - offsetMs
        } else {
            val prevEffectEnd = max(prevEffect.endTotal.toLong(), offsetMs)
            effStart - prevEffectEnd
        }).coerceIn(0, remainsMs)

        resultOffsetMs += timeToNextEffectMs
        remainsMs -= timeToNextEffectMs

        val effectOriginDurationMs = effect.endTotal - effStart

        // A partly reached effect adds the remaining playback time multiplied by the speed.
        if (effectOriginDurationMs / effect.speed.toFloat() > remainsMs) {
            resultOffsetMs += (remainsMs * effect.speed).toLong()
            remainsMs = 0
        } else {
            resultOffsetMs += effectOriginDurationMs
            remainsMs -= (effectOriginDurationMs / effect.speed.toFloat()).toLong()
        }
        if (remainsMs == 0L) {
            break
        }
        prevEffect = effect
    }
    // Any playback time left after the last effect maps one to one.
    return resultOffsetMs + remainsMs
}

/**
 * Seconds are truncated to whole milliseconds, and the result comes back as milliseconds over
 * 1000.
 */
fun Iterable<SpeedTimedEffect>.computeTimelineOffsetTime(initialPosition: Rational): Rational {
    return ONE_SECOND.let {
        val resultMs = this.computeTimelineOffset((initialPosition * it).toLong())
        Rational(resultMs, it.numerator)
    }
}

/**
 * Works in the opposite direction: each effect's overlap with the range offsetMs to
 * offsetMs+initialPositionMs is divided by its speed. For example, a range of 0 to 3000 with an
 * effect from 1000 to 3000 at speed 2 gives 1000 + 1000 = 2000.
 */
fun Iterable<SpeedTimedEffect>.computeLengthInRange(initialPositionMs: Long, offsetMs: Long = 0L): Long {
    var remainsMs = initialPositionMs
    var resultMs = 0L

    for (effect in this) {
        if (effect.isOpenEnded) {
            continue
        }
        val currentOffset = max(offsetMs, effect.startTotal.toLong())

        val durationInRangeMicros = min(offsetMs + initialPositionMs, effect.endTotal.toLong()) - currentOffset

        if (durationInRangeMicros <= 0) {
            continue
        }

        val timeInCurrentRange = durationInRangeMicros / effect.speed

        resultMs += timeInCurrentRange.toLong()
        remainsMs -= durationInRangeMicros

        if (remainsMs == 0L) {
            break
        }
    }
    return resultMs + remainsMs
}

fun Iterable<SpeedTimedEffect>.computeLengthInRangeTime(initialPosition: Rational): Rational {
    return ONE_SECOND.let {
        val resultMs = this.computeLengthInRange((initialPosition * it).toLong())
        Rational(resultMs, it.numerator)
    }
}
