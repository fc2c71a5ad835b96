package app.camera2

import android.net.Uri

/**
 * One recorded camera segment: its length, recording speed, file, and the PiP and audio it holds.
 */
data class RecordedVideo(
    val duration: Long,
    val speed: Float,
    val sourceUri: Uri,
    val hasPip: Boolean,
    val audioUri: Uri,
    val isAudioCaptured: Boolean,
)
