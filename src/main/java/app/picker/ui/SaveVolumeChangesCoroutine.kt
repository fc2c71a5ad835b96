/*
 * Suspending wrapper around the view model's saveVolumeChanges, adding nothing else.
 */
package app.picker.ui

internal suspend fun VideoTrimmerViewModel.saveVolumeChangesLaunch() {
    saveVolumeChanges()
}
