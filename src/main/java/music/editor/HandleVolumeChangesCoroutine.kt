/*
 * Waits 100 ms, then seeks to the start and resumes playback.
 */
package music.editor

import kotlinx.coroutines.delay

internal suspend fun MusicEditorViewModel.handleVolumeChangesCoroutine() {
    delay(100)
    seek(0)
    setPlayState(true, true)
}
