/*
 * After a 100 ms pause, rewinds any player and restarts playback even without one.
 */
package app.picker.ui

import kotlinx.coroutines.delay

internal suspend fun VideoTrimmerViewModel.handleVolumeChangesDelay() {
    delay(100)
    videoPlayer?.seekTo(0)
    startPlayback()
}
