/*
 * Watches download states and copies the track file for each state that reports a finished
 * download.
 */
package editor

import app.autocut.DownloadState
import kotlinx.coroutines.flow.FlowCollector

class ExportProgressCollector(private val viewModel: EditorViewModel) : FlowCollector<DownloadState> {
    override suspend fun emit(value: DownloadState) {
        if (value is DownloadState.Downloaded) {
            viewModel.copyTrackFile(value.trackId, value.file)
        }
    }
}
