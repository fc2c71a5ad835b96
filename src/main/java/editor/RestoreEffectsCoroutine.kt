/*
 * Restores a saved session: it restarts the player job, marks processing, reads the stored effects
 * from the session file and rebuilds them on the main dispatcher.
 */
package editor

import androidx.lifecycle.viewModelScope
import app.effects2.CoroutineDispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.json.SessionJsonSerializer
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Restores the stored effects.
 */
internal suspend fun EditorViewModel.restoreEffects() {

    // Reset editor player job
    playerJob?.cancel()

    // restoreEffectsLoad cancels this job once rebuilding ends.
    playerJob = viewModelScope.launch(EmptyCoroutineContext) {
        restoreEffectsDelay()
    }
    processingFlag.set(true)

    val editorEffects = SessionJsonSerializer.readEditorEffects(storage.file)
    exportCallback = editorEffects
    withContext(CoroutineDispatchers.main) {
        restoreEffectsLoad(editorEffects)
    }
}
