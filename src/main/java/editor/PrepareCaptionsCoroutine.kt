/*
 * Waits for the initial data before starting caption preparation with the session's video ranges
 * and the given captions, in the view model's scope.
 */
package editor

import androidx.lifecycle.viewModelScope
import app.captions2.CaptionsData

class PrepareCaptionsCoroutine(private val viewModel: EditorViewModel, private val list: List<CaptionsData>) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.initialDataDeferred.await()
        android.util.Log.d("EditorViewModel", "Prepare initial captions")
        viewModel.captionsManager.start(viewModel.viewModelScope, viewModel.editorSession.getVideoRanges(), list)
    }
}
