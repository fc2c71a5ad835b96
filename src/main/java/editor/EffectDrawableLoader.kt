/*
 * Builds a video-frame effect for an AR effect, keyed by its URI and sized to the current preview.
 */
package editor

import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.x_2
import effects.EffectRegistry

/**
 * Build effect representation.
 */
internal suspend fun EditorViewModel.effectDrawableLoader(effect: ArEffect): x_2 {
    return EffectRegistry.createVideoFrameEffect(
        pathKey = effect.uri,
        videoSize = previewSize
    )
}
