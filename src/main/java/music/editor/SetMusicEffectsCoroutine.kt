package music.editor

import app.effects2.CoroutineDispatchers

import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

import kotlinx.coroutines.withContext

/**
 * Calculates wave if it was not done yet and then replaces old effect with a new.
 */
internal suspend fun MusicEditorViewModel.setMusicEffectsCoroutine(
    effects: List<EditorMusicEffect>,
) {
    // Only clips without wave data are processed, one at a time in list order; an empty list does
    // nothing.
    return effects
        .filter { clip -> clip.waveData == null }
        .forEach { clip ->
            val effect = getMusicEffectWithWaveData(clip)
            // Only the replacement runs on the Default dispatcher.
            withContext(CoroutineDispatchers.default) {
                replaceEffect(effect)
            }
        }
}
