/*
 * Contract for a store of camera-track effects. It keeps nullable playback parameters and a last
 * position, takes a source Uri and a seek position, and lists effects as strings. It also applies
 * an effect list to a video, taking flags for picture-in-picture and audio, a recording type and
 * an extra audio Uri.
 */
package app.draft2

import android.net.Uri
import app.effects.media.RecordingType
import app.effects.media.SerializableCameraTrackParams

interface EffectsStore {

    val playbackState: SerializableCameraTrackParams?
    val lastPosition: Long?

    fun seekTo(position: Long)
    fun setSourceUri(uri: Uri)
    fun setState(state: SerializableCameraTrackParams?)
    fun deserializeCameraEffects(withTypes: Boolean = true): List<String>
    fun applyEffects(
        videoUri: Uri,
        effects: List<String>,
        pipApplied: Boolean,
        recordingType: RecordingType,
        containsAudio: Boolean,
        additionalAudioSourceUri: Uri
    )

    fun reset()
}
