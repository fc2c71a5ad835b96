package app.camera

import android.net.Uri
import app.draft2.SessionData
import app.effects.media.RecordingType
import app.media.VideoDetails
import java.io.File
import java.util.Stack

/**
 * The camera's recordings on disk: the current session and the ones stacked under it, the saved
 * position, and saving or deleting what was recorded.
 */
interface SlideSource {
    val recordingsDir: File
    val session: SessionData
    val sessionStack: Stack<SessionData>
    val savedDurationMs: Long?
    fun clearRecordings(): Boolean
    fun hasEnoughStorage(totalDurationMs: Long, speed: Float): Boolean
    fun setSavedDurationMs(value: Long)
    fun saveSession(
        uri: Uri,
        effects: List<String>,
        pipApplied: Boolean,
        type: RecordingType,
        containsAudio: Boolean,
        additionalAudioSourceUri: Uri
    )
    fun deleteVideo(videoDetails: VideoDetails)
}
