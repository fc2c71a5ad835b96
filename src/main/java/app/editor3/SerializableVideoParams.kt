/*
 * Serialisable description of a video. It holds a list of sources, each with a millisecond range,
 * duration, rotation, recording type, pip and audio flags and an extra audio URI, plus a list of
 * transitions as strings.
 */
package app.editor3

import android.net.Uri
import app.effects.media.RecordingType
import com.fenriro.sdk.core.Rotation

data class SerializableVideoParams(
    val sources: List<SerializableVideoSourceParams>,
    val transitions: List<String>,
) {
    data class SerializableVideoSourceParams(
        val sourceUri: Uri,
        val fromPositionMs: Long,
        val toPositionMs: Long,
        val durationMs: Long,
        val rotation: Rotation,
        val type: RecordingType,
        val pipApplied: Boolean,
        val additionalAudioSourceUri: Uri,
        val containsAudio: Boolean,
    )
}
