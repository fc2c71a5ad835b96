/*
 * Builds a gallery video clip range for a source Uri, with its play window clamped to the media
 * duration, and returns null when the duration can't be read.
 */
package app.editor2

import android.content.Context
import android.net.Uri
import android.util.Log
import app.draft2.FileValidator
import app.effects.media.RecordingType
import app.effects2.FaceArAvailability
import app.media.MediaDurationProvider
import app.video.VideoRecordRange
import com.fenriro.sdk.core.Rotation
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import java.io.IOException

object VideoEditorUtils : KoinComponent {

    private val settings: Lazy<FaceArAvailability> = inject()

    private fun getSettings(): FaceArAvailability = settings.value

    /**
     * This reads the injected FaceArAvailability as soon as the object initializes, so that
     * dependency must be resolvable on first use of VideoEditorUtils.
     */
    private val settingsFlag = getSettings().isAvailable()

    private val videoValidator : Lazy<FileValidator> = inject(named("videoDataValidator"))
    private val imageValidator : Lazy<FileValidator> = inject(named("imageDataValidator"))



    @JvmStatic
    fun createVideoClip(
        sourceUri: Uri,
        context: Context,
        playFromMs: Long = 0,
        playToMs: Long? = null,
        rotation: Rotation = Rotation.ROTATION_0,
        pipApplied: Boolean,
        containsAudio: Boolean

    ): VideoRecordRange? {
        try {

            // The value from getDurationMs sets the clip's durationMs and is the upper bound for
            // the play-out point.
            val durationUs = MediaDurationProvider().getDurationMs(context, sourceUri)

            // A negative start becomes 0, a null end means the full duration, and an end past the
            // duration is cut to it.
            val playInMs = playFromMs.coerceAtLeast(0)

            val playOutMs = (playToMs ?: durationUs).coerceAtMost(durationUs)

            // Clips are always created at speed 1.0 with type GALLERY.
            return VideoRecordRange(
              durationMs = durationUs,
              speed = 1.0f,
              sourceUri = sourceUri,
              playFromMs = playInMs,
              playToMs = playOutMs,
              rotation = rotation,
              type = RecordingType.GALLERY,
              pipApplied = pipApplied,
              containsAudio = containsAudio
          )
        } catch (ex: IllegalArgumentException) {
            // Only these two exception types are caught; each is logged, then null is returned,
            // and any other exception propagates.
            Log.w("VideoEditorUtils", "Cannot select track in MediaExtractor: $sourceUri")
        } catch (ex: IOException) {
            Log.w("VideoEditorUtils", "Cannot extract duration of file: $sourceUri")
        }
        return null
    }

}
