/*
 * Video gallery item that also acts as VideoDetails; playFromMs defaults to 0 and playToMs to
 * durationMs, so a new item spans the whole clip, and identity stays URI-only.
 */
package gallery.resource

import android.net.Uri
import app.draft2.FileValidationResult
import app.effects.media.RecordingType
import app.media.VideoDetails
import com.fenriro.sdk.core.Rotation

data class VideoGalleryResource(
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri,
    override var album: String = "Others",
    override val height: Int,
    override val width: Int,
    override val mimeType: String,
    override var playFromMs: Long = 0L,
    override var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    override val validationResult: FileValidationResult? = null,
    override val type: RecordingType = RecordingType.GALLERY,
    override var imageSourceUri: Uri? = null,
    override val pipApplied: Boolean = false,
    override val additionalAudioSourceUri: Uri = Uri.EMPTY,
    override val additionalAudioSourceVolume: Float = 1f,
    override val containsAudio: Boolean,
) : GalleryResource(), VideoDetails {

    /**
     * Gives the untrimmed length and ignores speed, so a 10000 ms clip trimmed to 2000..5000 ms
     * still reports 10000.
     */
    override val playbackDurationMs: Long
        get() = durationMs

    /**
     * Keeps URI-only equality, so changing the mutable trim or rotation fields never changes
     * equality or the hash.
     */
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()

}
