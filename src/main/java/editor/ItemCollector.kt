/*
 * Posts each collected music state to the view model's live data via postValue.
 */
package editor

import autocut2.AutoCutMusicState
import kotlinx.coroutines.flow.FlowCollector

class ItemCollector(private val viewModel: EditorViewModel) : FlowCollector<AutoCutMusicState> {
    override suspend fun emit(value: AutoCutMusicState) {
        viewModel.autoCutMusicState.postValue(value)
    }
}
