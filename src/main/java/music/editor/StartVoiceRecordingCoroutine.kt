package music.editor

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts recording on the voice recorder
 */
internal suspend fun MusicEditorViewModel.startVoiceRecordingCoroutine() {
    // It may record until the video ends, e.g. video 5000 ms and start 2000 ms give 3000 ms.
    voiceRecorder.postDelayed(videoDurationMs - recordingStartMs) {
        viewModelScope.launch(Dispatchers.Main) { stopVoiceRecording() }
    }
}
