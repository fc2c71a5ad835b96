/*
 * Passes fresh list snapshots of video and transition ranges to applyTracks.
 */
package app.picker.ui

internal suspend fun VideoTrimmerViewModel.serializeVideoRangesLaunch() {
    editorSessionHelper.applyTracks(videoRangesOf.toList(), transitionRangesOf.toList())
}
