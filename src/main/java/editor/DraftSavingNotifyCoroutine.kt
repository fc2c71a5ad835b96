/*
 * After a 300 ms delay, resets the view model's loading stage to NONE.
 */
package editor

class DraftSavingNotifyCoroutine(private val viewModel: EditorViewModel) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        kotlinx.coroutines.delay(300)
        viewModel.stateFlow.value = EditorViewModel.EditorMode.LoadingStage.NONE
    }
}
