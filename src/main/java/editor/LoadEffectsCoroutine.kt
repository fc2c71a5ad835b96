package editor

import app.editor4.EffectsData

class LoadEffectsCoroutine(private val viewModel: EditorViewModel, private val mode: Int) {
    suspend fun run() {
        // Detaches the earlier effects source first so repeated loads do not stack sources.
        viewModel.getPlayerStatus().removeSource(viewModel.getArEffectHandler().getEffects())
        // Any other mode only detaches and leaves the status unchanged.
        if (mode == 1001) {
            val effectsLiveData = viewModel.getArEffectHandler().getEffects()
            effectsLiveData.observeForever(EffectsObserver(effectsLiveData, viewModel))
        } else if (mode == 2001) {
            // Suspends until the deferred effect list is ready.
            viewModel.getPlayerStatus().value = EffectsData(viewModel.getVisualEffectsDeferred().await(), false)
        } else if (mode == 2002) {
            viewModel.getPlayerStatus().value = EffectsData(viewModel.getTimeEffectsDeferred().await(), false)
        }
    }
}
