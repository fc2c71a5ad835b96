package app.json

import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor

/**
 * Builds the stored params of one object effect; bitmaps are saved to the session storage under
 * the effect's uuid. Interaction effects and effects whose bitmap cannot be saved give null.
 */
object FenneNorParamsFactory {

    fun create(effect: FenneNor?, storage: EditorSession): SerializableFenneNorParams? = when (effect) {
        is FenneNor.TextEffect -> storage.saveBitmapAs(effect.uuid, effect.bitmap, true)?.let {
            SerializableFenneNorParams.Text(
                effect.uuid, effect.coordinates, effect.startOnTimelineMs, effect.effectDurationMs,
                effect.timelineIndex, effect.creationTimestampMs, it, effect.textParams
            )
        }
        is FenneNor.StickerEffect -> SerializableFenneNorParams.Sticker(
            effect.uuid, effect.coordinates, effect.startOnTimelineMs, effect.effectDurationMs,
            effect.timelineIndex, effect.creationTimestampMs, effect.uri, effect.title, effect.isHiRes, effect.hiResUrl
        )
        is FenneNor.BlurEffect -> storage.saveBitmapAs(effect.uuid, effect.bitmap, true)?.let {
            SerializableFenneNorParams.Blur(
                effect.uuid, effect.coordinates, effect.startOnTimelineMs, effect.effectDurationMs,
                effect.timelineIndex, effect.creationTimestampMs, effect.title, effect.titleIndex,
                effect.shapeType.type, it, effect.squareSize
            )
        }
        is FenneNor.InteractionEffect, null -> null
    }
}
