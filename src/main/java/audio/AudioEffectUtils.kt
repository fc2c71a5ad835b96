package audio

import app.music.MusicEffect
import com.fenriro.sdk.core.effects.l_2

object AudioEffectUtils {
    /**
     * The volume at positionMs: the base volume, lowered linearly over the fade-in from the start
     * of range and over the fade-out before its end.
     */
    fun computeVolume(range: LongRange, volume: Float, fadeEffect: l_2, positionMs: Int): Float {
        var factor = 1f
        val fromStart = positionMs - range.first
        val toEnd = range.last - positionMs
        if (fadeEffect.fadeInDurationMs > 0 && fromStart < fadeEffect.fadeInDurationMs) {
            factor = minOf(factor, fromStart.toFloat() / fadeEffect.fadeInDurationMs)
        }
        if (fadeEffect.fadeOutDurationMs > 0 && toEnd < fadeEffect.fadeOutDurationMs) {
            factor = minOf(factor, toEnd.toFloat() / fadeEffect.fadeOutDurationMs)
        }
        return volume * factor.coerceIn(0f, 1f)
    }

    /** The effect's span on the timeline, in ms. */
    fun getRange(effect: MusicEffect): LongRange =
        effect.startOnTimelineMs..(effect.startOnTimelineMs + effect.effectDurationMs)

    fun getVolume(effect: MusicEffect, positionMs: Int): Float =
        computeVolume(getRange(effect), effect.volume, effect.fadeEffect, positionMs)
}
