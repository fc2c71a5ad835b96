/*
 * Starts a download of the effect by name through the effect handler, in the view model's scope.
 */
package editor

import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.alvevo.data.source.model.ArEffect as Effect

class DownloadEffectCoroutine(private val viewModel: EditorViewModel, private val effect: Effect) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.arEffectHandler.downloadEffect(effect.name, viewModel.viewModelScope)
    }
}
