package music.format

import android.util.Range
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

object EffectTextFormatter {
    /**
     * The part of the source the effect plays, as fractions of the source duration; the whole
     * source when its duration is unknown.
     */
    fun speedRange(effect: EditorMusicEffect): Range<Float> {
        val sourceMs = effect.sourceDurationMs.takeIf { it > 0 } ?: return Range(0f, 1f)
        val start = (effect.startOnSourceMs.toFloat() / sourceMs).coerceIn(0f, 1f)
        val end = ((effect.startOnSourceMs + effect.effectDurationMs).toFloat() / sourceMs).coerceIn(start, 1f)
        return Range(start, end)
    }

    /** The effect's label on the timeline: its source's artist and title. */
    fun format(effect: EditorMusicEffect): String =
        listOfNotNull(effect.sourceArtist, effect.sourceTitle).joinToString(" - ")
}
