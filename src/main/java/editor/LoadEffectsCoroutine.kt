/*
 * Refreshes the player status's effects by mode code: 1001 observes the handler's items, 2001 and
 * 2002 await precomputed lists, and any other code sets nothing.
 */
package editor

import app.editor4.EffectsData

class LoadEffectsCoroutine(private val viewModel: EditorViewModel, private val mode: Int) {
    suspend fun run() {
        // Detached first so an earlier handler feed stops writing the status.
        viewModel.playerStatus.removeSource(viewModel.arEffectHandler.effectItems)
        if (mode == 1001) {
            val effectsLiveData = viewModel.arEffectHandler.effectItems
            effectsLiveData.observeForever(EffectsObserver(effectsLiveData, viewModel))
        } else if (mode == 2001) {
            viewModel.playerStatus.value = EffectsData(viewModel.visualEffectsDeferred.await(), false)
        } else if (mode == 2002) {
            viewModel.playerStatus.value = EffectsData(viewModel.timeEffectsDeferred.await(), false)
        }
    }
}
