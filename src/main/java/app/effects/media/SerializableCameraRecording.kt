/*
 * Holds one recording's location, applied effect names, type, audio flags and extra audio source.
 */
package app.effects.media

import android.net.Uri

data class SerializableCameraRecording(
    val uri: String,
    val effects: List<String>,
    val pipApplied: Boolean,
    val type: RecordingType,
    val containsAudio: Boolean,
    val additionalAudioSourceUri: Uri,
)
