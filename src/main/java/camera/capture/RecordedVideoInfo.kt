/*
 * Describes a recording: video file, optional audio file, duration, audio flag.
 */
package camera.capture

import java.io.File

data class RecordedVideoInfo(
    val videoSource: File,
    val additionalAudioSource: File?,
    val durationMs: Long,
    val containsAudio: Boolean,
)
