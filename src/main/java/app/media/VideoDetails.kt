/*
 * Describes a clip: its source URIs, play range in milliseconds, rotation, speed, type and audio
 * settings. It also adds a check that the source can still be opened.
 */
package app.media

import android.content.Context
import android.net.Uri
import android.util.Log
import app.effects.media.RecordingType
import com.fenriro.sdk.core.Rotation

interface VideoDetails {
    val durationMs: Long
    val speed: Float
    val sourceUri: Uri
    val mimeType: String
    var playFromMs: Long
    var playToMs: Long
    var rotation: Rotation
    val type: RecordingType
    var imageSourceUri: Uri?
    val pipApplied: Boolean
    val additionalAudioSourceUri: Uri
    val additionalAudioSourceVolume: Float
    val containsAudio: Boolean
}

fun VideoDetails.isAccessible(context: Context) = try {
    // Opening a stream and closing it at once shows the source is readable; any exception is
    // logged and yields false.
    context.contentResolver.openInputStream(sourceUri).use { }
    true
} catch (e: Exception) {
    Log.w("VideoDetails", "Uri is not available: $sourceUri")
    false
}
