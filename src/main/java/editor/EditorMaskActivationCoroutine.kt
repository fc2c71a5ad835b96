/*
 * Waits 200 milliseconds, then moves the editor state to the cancelled stage.
 */
package editor

import kotlinx.coroutines.delay

class EditorMaskActivationCoroutine(private val editor: EditorViewModel) {
    
    
    suspend operator fun invoke() {
        delay(200)
        editor.stateFlow.value = EditorViewModel.EditorMode.CancelledStage
    }
}
