package app.json

import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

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
}
