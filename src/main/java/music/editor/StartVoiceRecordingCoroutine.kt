package music.editor

/**
 * Starts recording on the voice recorder
 */
internal suspend fun MusicEditorViewModel.startVoiceRecordingCoroutine() {
    // The offset is startOffset minus originalVolume, e.g. 5000 - 2000 = 3000.
    voiceRecorder.start(startOffset - originalVolume) {
        stopVoiceRecording()
    }
}
