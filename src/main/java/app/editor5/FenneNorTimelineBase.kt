/*
 * A base view model for a timeline of FenneNor effects that passes all its dependencies on to
 * TimelineBaseViewModel. It adds coordinate rescaling for the effects that FenneNorFilter.matches
 * accepts. updateEffectCoordinates takes the matching effects from effectsData, rescales them and
 * stamps each with the current time. It then hands them to replaceNonMatchingEffects. That method
 * removes the matching entries from effects and stores the rest, followed by the new ones, through
 * setEffectListInternal.
 */
package app.editor5

import android.content.Context
import app.draft2.DurationFormatter2
import app.editor3.AspectRatioProvider
import app.editor3.EditorHistory
import app.editor3.ThumbCollectorRegistry
import app.effect.MaskFactory
import app.fennenor.FenneNorFilter.matches
import app.effects.media.AspectRatioProvider as EditorAspectRatioProvider
import app.effects.media.VibrationPlayer
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorSession
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor

abstract class FenneNorTimelineBase(
    context: Context,
    videoPlayerProvider: VideoPlayerProvider,
    maskRenderFactory: MaskFactory,
    effectsRepository: EditorHistory,
    sessionHelper: EditorSession,
    mediaSizeResolver: MediaSizeResolver,
    vibrationManager: VibrationPlayer,
    timelineDurationFormatter: DurationFormatter2,
    mediaResolutionProvider: MediaResolutionProvider,
    playerScaleType: PlayerScaleType,
    aspectRatioProvider: EditorAspectRatioProvider,
    thumbAspectProvider: AspectRatioProvider,
    thumbCollectorsCache: ThumbCollectorRegistry
) : TimelineBaseViewModel<FenneNor>(
    context,
    videoPlayerProvider,
    maskRenderFactory,
    effectsRepository,
    sessionHelper,
    mediaSizeResolver,
    vibrationManager,
    timelineDurationFormatter,
    mediaResolutionProvider,
    playerScaleType,
    aspectRatioProvider,
    thumbAspectProvider,
    thumbCollectorsCache
) {


    // Keeps the non-matching effects and puts the given list in place of the matching ones
    private fun replaceNonMatchingEffects(list: List<FenneNor.TextEffect>) {
        // Non-matching effects keep their relative order, and the replacements are appended after
        // them. Rescaled effects therefore always end up at the end of the stored list.
        val collection = effects.filterNot {
            matches(it)
        }
        setEffectListInternal(collection + list)
    }

    protected fun updateEffectCoordinates(
        originScaleCoordinatesParams: FenneNorCoordinatesParams,
        coordinatesParams: FenneNorCoordinatesParams
    ) {
        // When effectsData holds no value, nothing is rescaled and the stored effects stay
        // unchanged.
        val currentEffects = effectsData.value ?: return
        replaceNonMatchingEffects(
            currentEffects
                .filter { matches(it) }
                .map {
                    // Each matching effect must be a TextEffect, or the cast below throws. Its
                    // coordinates are rescaled from the original-scale params to the new ones, and
                    // creationTimestampMs takes the current time.
                    val newCoordinates = FenneNorCoordinatesParams.rescale(
                        it,
                        originScaleCoordinatesParams,
                        coordinatesParams
                    )

                    (it as FenneNor.TextEffect).copy(
                        coordinates = newCoordinates,
                        creationTimestampMs = System.currentTimeMillis()
                    )
                }
        )
    }
}
