/*
 * Emits the ranges derived from each track load state on the shared music flow.
 */
package editor

import app.autocut.TrackLoadState
import kotlinx.coroutines.flow.FlowCollector

class TransformCollector(private val viewModel: EditorViewModel) : FlowCollector<TrackLoadState> {
    override suspend fun emit(value: TrackLoadState) {
        viewModel.musicFlowShared.emit(viewModel.copyVideoRanges(value))
    }
}
