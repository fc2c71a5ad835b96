/*
 * Converts the editor's live effects into the serializable params stored with a session, with one
 * function each for music, timed and object effects. Music and object effects are passed on to
 * their own mappers, while timed effects are mapped here.
 */
package app.json

import app.music.MusicEffect
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timeline.TimedEffect
import com.fenriro.sdk.core.effects.x_2

/**
 * Turns the editor's effects into the params written to the session file.
 */
object EffectParamsMapper {

    /**
     * Effects that are not EditorMusicEffect instances are left out.
     */
    fun toMusicEffectParams(effects: List<MusicEffect>): List<SerializableMusicEffectParams> =
        MusicEffectParamsMapper.toParams(effects.filterIsInstance<EditorMusicEffect>())

    fun toTimedEffectParams(effects: Iterable<TimedEffect<*>>): List<SerializableTimedEffectParams> =
        effects.map {
            // Stores a start and a length, not an end: startTotal 1 000 and endTotal 3 500 give a
            // start of 1 000 and a duration of 2 500.
            SerializableTimedEffectParams(
                drawableClassName = it.drawable.javaClass.simpleName,
                startOnTimelineMs = it.startTotal.toLong(),
                effectDurationMs = (it.endTotal - it.startTotal).toLong(),
                type = it.drawable.type,
                // A colour filter and a mask are found again by their file.
                additionalInfo = (it.drawable as? x_2)?.cacheKey?.takeIf { _ -> it.drawable.type == 0 || it.drawable.type == 4 },
            )
        }

    /**
     * Effects the factory returns null for, such as interactions, are left out of the list.
     */
    fun toFenneNorParams(effects: Iterable<FenneNor>, storage: EditorSession): List<SerializableFenneNorParams> =
        effects.mapNotNull { FenneNorParamsFactory.create(it, storage) }
}
