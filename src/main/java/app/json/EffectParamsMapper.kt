package app.json

import app.music.MusicEffect
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timeline.TimedEffect

/**
 * Turns the editor's effects into the params written to the session file.
 */
object EffectParamsMapper {

    fun toMusicEffectParams(effects: List<MusicEffect>): List<SerializableMusicEffectParams> =
        MusicEffectParamsMapper.toParams(effects.filterIsInstance<EditorMusicEffect>())

    fun toTimedEffectParams(effects: Iterable<TimedEffect<*>>): List<SerializableTimedEffectParams> =
        effects.map {
            SerializableTimedEffectParams(
                drawableClassName = it.drawable.javaClass.simpleName,
                startOnTimelineMs = it.startTotal.toLong(),
                effectDurationMs = (it.endTotal - it.startTotal).toLong(),
                type = it.drawable.type,
                additionalInfo = null,
            )
        }

    fun toFenneNorParams(effects: Iterable<FenneNor>, storage: EditorSession): List<SerializableFenneNorParams> =
        effects.mapNotNull { FenneNorParamsFactory.create(it, storage) }
}
