/*
 * Converts music effects to their stored params and back. Saving keeps each field and replaces the
 * equalizer object with its filter graph string. Loading rebuilds each effect and finds its
 * equalizer again by matching that string against the registry's equalizers.
 */
package app.json

import android.content.Context
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import effects.EffectRegistry

object MusicEffectParamsMapper {

    fun toParams(effects: List<EditorMusicEffect>): List<SerializableMusicEffectParams> =
        effects.map {
            SerializableMusicEffectParams(
                it.uuid,
                it.sourceUri,
                it.playUri,
                it.equalizerEffect?.getFilterGraph(),
                it.effectDurationMs,
                it.startOnSourceMs,
                it.startOnTimelineMs,
                it.volume,
                it.timelineIndex,
                it.sourceTitle,
                it.sourceDurationMs,
                it.type,
                it.normalSpeedEffectDurationMs,
                it.initialUri,
                it.sourceArtist,
                it.fadeEffect
            )
        }

    /** The stored music effects; an equalizer is found again by its filter graph. */
    fun toEffects(context: Context, params: List<SerializableMusicEffectParams>): List<EditorMusicEffect> {
        // The registry's equalizers are built once per call, not once per param.
        val equalizers = EffectRegistry.getEqualizerEffects(context).map { it.provide() }
        return params.map {
            // Arguments are positional and in a different order from toParams, so a field added to
            // both needs checking in each place. A filter matching no registry equalizer gives a
            // null equalizer, and the first match wins when graphs repeat.
            EditorMusicEffect(
                it.uuid, it.sourceUri, it.effectDurationMs, it.startOnSourceMs, it.startOnTimelineMs, it.volume,
                it.timelineIndex, it.playUri, it.normalSpeedEffectDurationMs,
                equalizers.firstOrNull { equalizer -> equalizer.getFilterGraph() == it.equalizerEffectFilter },
                it.fadeEffect, it.sourceTitle, it.sourceDurationMs, null, it.type, it.sourceArtist, it.initialUri
            )
        }
    }
}
