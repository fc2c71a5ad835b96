/*
 * Stores an editing session's camera recording state by passing each EffectsStore call to
 * SessionJsonSerializer, always against the session's file. Recordings are keyed by the last path
 * segment of their uri, so only that segment is written or removed, not the full uri. No state is
 * kept in memory: every read goes back to the file and every write goes straight to it.
 */
package app.json

import android.net.Uri
import app.effects.media.RecordingType
import app.effects.media.SerializableCameraRecording
import app.effects.media.SerializableCameraTrackParams
import app.draft2.EffectsStore

internal class SessionEffectsAdapter(private val editorSessionHelper: EditorSession) : EffectsStore {

    override fun applyEffects(
        uri: Uri,
        effects: List<String>,
        pipApplied: Boolean,
        type: RecordingType,
        containsAudio: Boolean,
        additionalAudioSourceUri: Uri
    ) {
        // A uri with no path segment is skipped silently, and nothing is written.
        uri.lastPathSegment?.also { id ->
            val recording = SerializableCameraRecording(
                uri = id,
                effects = effects,
                pipApplied = pipApplied,
                type = type,
                containsAudio = containsAudio,
                additionalAudioSourceUri = additionalAudioSourceUri
            )
            SessionJsonSerializer.writeCameraRecording(editorSessionHelper.file, recording)
        }
    }

    override fun setSourceUri(uri: Uri) {
        // Removes any recording stored under this uri's last segment; a uri with no segments
        // leaves the file unchanged.
        uri.lastPathSegment?.also { id ->
            SessionJsonSerializer.removeCameraRecording(editorSessionHelper.file, id)
        }
    }

    override val lastPosition: Long? get() =
        SessionJsonSerializer.readMaxCameraVideoDuration(editorSessionHelper.file)

    override fun seekTo(position: Long) =
        SessionJsonSerializer.writeMaxCameraVideoDuration(editorSessionHelper.file, position)

    override val playbackState: SerializableCameraTrackParams? get() =
        SessionJsonSerializer.readCameraTrack(editorSessionHelper.file)

    override fun deserializeCameraEffects(withTypes: Boolean): List<String> =
        SessionJsonSerializer.readCameraRecordingPaths(editorSessionHelper.file)
            .let { paths ->
                if (withTypes) {
                    return@let paths
                }
                // Without types, each entry is cut at its first colon, so clip:video becomes clip;
                // an entry with no colon is returned whole.
                paths.map { path -> path.substringBefore(":") }
            }

    override fun reset() {
        SessionJsonSerializer.clearCameraRecordings(editorSessionHelper.file)
    }

    override fun setState(state: SerializableCameraTrackParams?) {
        SessionJsonSerializer.writeCameraTrack(editorSessionHelper.file, state)
    }
}
