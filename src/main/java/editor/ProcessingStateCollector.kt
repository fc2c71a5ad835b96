package editor

import kotlinx.coroutines.flow.FlowCollector
import app.playback.PlayerState

class ProcessingStateCollector(private val viewModel: EditorViewModel) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        // On FINISHED the position jumps to the full duration, or 0 when unknown. Then the effect
        // is released.
        if (value == PlayerState.FINISHED) {
            viewModel.getCurrentPosition().value = (viewModel.getDuration().value ?: 0)
        }
        if (value == PlayerState.IDLE || value == PlayerState.FINISHED) {
            viewModel.getTrackUuid()?.let { viewModel.releaseEffect(it) }
            viewModel.setCurrentUuid(null)
        }
    }
}
