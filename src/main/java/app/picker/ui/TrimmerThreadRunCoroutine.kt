/*
 * Same two steps as trimVideoLaunch: volume save, then range serialization.
 */
package app.picker.ui

internal suspend fun VideoTrimmerViewModel.trimmerThreadRun() {
    saveVolumeChanges()
    serializeVideoRanges()
}
