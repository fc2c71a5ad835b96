package mapping

import app.editor2.computeLengthInRange
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import effect.timeline.SpeedTimedEffect

object EffectTextFormatter {
    /**
     * The music effect as it plays over the video's speed effects: its normal-speed span from its
     * timeline start takes the played length of that range.
     */
    fun format(effect: EditorMusicEffect, speedEffects: Iterable<SpeedTimedEffect>): EditorMusicEffect =
        effect.copy(
            effectDurationMs = speedEffects.computeLengthInRange(
                effect.normalSpeedEffectDurationMs,
                effect.startOnTimelineMs
            )
        )
}
