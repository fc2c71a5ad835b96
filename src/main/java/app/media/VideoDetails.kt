package app.media

import android.content.Context
import android.net.Uri
import android.util.Log
import app.effects.media.RecordingType
import com.fenriro.sdk.core.Rotation

interface VideoDetails {
    val name: String
    val sourceUri: Uri
    val trimmedUri:Uri
    var outputUri: Uri
    val type: RecordingType
    val scale: Float
    val speed: Float
    val rotation: Rotation
    val startUs: Long
    val endUs: Long
    val durationUs: Long
    val isReversed: Boolean
    val isMuted: Boolean
}

/**
 * Opens and closes the source stream once. Any exception, such as revoked permission or a missing
 * file, counts as inaccessible.
 */
fun VideoDetails.isAccessible(context: Context) = try {
    context.contentResolver.openInputStream(sourceUri).use { }
    true
} catch (e: Exception) {
    Log.w("VideoDetails", "Uri is not available: $sourceUri")
    false
}
