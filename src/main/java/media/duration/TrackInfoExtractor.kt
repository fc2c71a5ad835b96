/*
 * Builds video details for a recorded media Uri by reading its duration through a
 * MediaDurationProvider and attaching a PNG image file derived from the Uri by MediaFileNamer when
 * that file exists on disk. Failures while reading the duration are logged and turned into a null
 * result.
 */
package media.duration

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.net.toUri
import app.camera2.CameraVideoDetails
import app.effects.media.RecordingType
import app.media.MediaDurationProvider
import app.media.MediaFileNamer
import app.media.VideoDetails
import app.ui.ZoomLevel
import java.io.File
import java.io.IOException

/**
 * Matches files of zero length; File.length() also returns 0 for a file that does not exist.
 */
val emptyFileFilter: (File) -> Boolean = { f -> f.length() <= 0L }

fun Uri.extractTrackInfo(
    context: Context,
    extractor: MediaDurationProvider,
    type: RecordingType,
    containsAudio: Boolean,
    isPipApplied: Boolean,
    additionalAudioSourceUri: Uri
): VideoDetails? = try {
    // The image Uri is set only if this file exists; otherwise it is null.
    val imageFile = MediaFileNamer.toFile(this, "png")
    CameraVideoDetails(
        durationMs = extractor.getDurationMs(context, this),
        speed = ZoomLevel.X1.scale,
        sourceUri = this,
        type = type,
        imageSourceUri = imageFile.takeIf { it.exists() }?.toUri(),
        pipApplied = isPipApplied,
        additionalAudioSourceUri = additionalAudioSourceUri,
        containsAudio = containsAudio
    )
} catch (iae: IllegalArgumentException) {
    // Both IllegalArgumentException and IOException end in a null result instead of propagating to
    // the caller.
    Log.w(
        "DurationExtractor",
        "Cannot select track in MediaExtractor: $this"
    )
    null
} catch (e: IOException) {
    Log.w(
        "DurationExtractor",
        "Cannot extract duration of file: $this"
    )
    null
}
