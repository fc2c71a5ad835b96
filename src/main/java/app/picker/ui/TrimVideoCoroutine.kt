/*
 * Saves volume changes first, then serializes the video ranges, in that order.
 */
package app.picker.ui

internal suspend fun VideoTrimmerViewModel.trimVideoLaunch() {
    saveVolumeChanges()
    serializeVideoRanges()
}
