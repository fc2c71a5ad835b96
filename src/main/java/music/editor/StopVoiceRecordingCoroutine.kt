package music.editor

/**
 * Stops playback and seeks back to the start
 */
internal suspend fun MusicEditorViewModel.stopVoiceRecordingCoroutine() {
    // Playback is paused before seeking, so it stays at position 0.
    setPlayState(false)
    seek(0)
}
