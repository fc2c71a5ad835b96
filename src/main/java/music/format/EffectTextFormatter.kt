package music.format

import android.util.Range
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

object EffectTextFormatter {
    /**
     * The part of the source the effect plays, in percent of the source duration (as the trimmer
     * gives it); the whole source when its duration is unknown.
     */
    fun speedRange(effect: EditorMusicEffect): Range<Float> {
        val sourceMs = effect.sourceDurationMs.takeIf { it > 0 } ?: return Range(0f, 100f)
        val start = (effect.startOnSourceMs * 100f / sourceMs).coerceIn(0f, 100f)
        val end = ((effect.startOnSourceMs + effect.effectDurationMs) * 100f / sourceMs).coerceIn(start, 100f)
        return Range(start, end)
    }

    /** The effect's label on the timeline: its source's artist and title. */
    fun format(effect: EditorMusicEffect): String =
        listOfNotNull(effect.sourceArtist, effect.sourceTitle).joinToString(" - ")
}
