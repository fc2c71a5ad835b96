package editor

import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import effect.timeline.VisualTimedEffect

/**
 * Loads the effect drawable and puts it as a LUT effect.
 */
internal suspend fun EditorViewModel.putLutEffectCoroutine(effect: ArEffect) {
    // Resumes only after the drawable has loaded. A loader exception is rethrown here, before any
    // effect is added.
    val lutEffect = coroutineScope { async { effectDrawableLoader(effect) }.await() }
    val visualEffect = VisualTimedEffect(effectDrawable = lutEffect)

    selectionState.addEffect(visualEffect)

    // While processingFlag is set, as it is during restoreEffects, the effect is still added but
    // no UI state is pushed.
    postAppliedEffects()
}
