package autocut2

import app.autocut.AutoCutTrack

/**
 * An AutoCut music track in the picker, with its download and playing state.
 */
data class Track(
    val downloadState: DownloadState,
    val isPlaying: Boolean,
    val autoCutTrack: AutoCutTrack,
)
