/*
 * Summarises an exported video: its timings, size, effect stacks, music effects and the source
 * ranges it was built from. It also offers helpers that filter sources and effects by type. The
 * source filters compare the RecordingType's toString with the stored string, ignoring case. For
 * example, a stored "abc" matches a type whose toString is "ABC".
 */
package app.media2

import android.util.Size
import app.effects.media.RecordingType
import effect.timeline.EffectStacks
import effect.timeline.SpeedTimedEffect
import effect.timeline.VisualTimedEffect
import app.music.MusicEffect

data class VideoInfo(
    val exportTaskDurationMs: Long,
    val exportedVideoDurationMs: Long,
    val size: Size,
    val aspectRatio: Double,
    val effects: EffectStacks,
    val musicEffects: List<MusicEffect>,
    val sources: List<VideoInfoRange>,
) {
    data class VideoInfoRange(
        val title: String?,
        val type: String,
        val duration: Long,
        val startMs: Int,
        val endMs: Int,
    )


    fun getSourcesOfType(type: RecordingType): List<VideoInfoRange> {
        return sources.filter {
            type.toString().equals(it.type, ignoreCase = true)
        }
    }

    /**
     * Keeps a range that matches either type, so passing the same type twice gives the same result
     * as getSourcesOfType.
     */
    fun getSourcesOfTypes(firstType: RecordingType, secondType: RecordingType): List<VideoInfoRange> {
        return sources.filter {
            firstType.toString().equals(it.type, ignoreCase = true) ||
                    secondType.toString().equals(it.type, ignoreCase = true)
        }
    }


    /**
     * Looks only at the speed stack and keeps effects whose drawable type is exactly 3.
     */
    fun getType3Effects(): List<SpeedTimedEffect> {
        return effects.speedStack.filter {
            it.drawable.type == 3
        }
    }

    /**
     * Searches only the visual stack, so speed effects are never returned, even when their type
     * matches.
     */
    fun getEffectsOfType(type: Int): List<VisualTimedEffect> {
        return effects.visualStack.filter {
            it.drawable.type == type
        }
    }
}
