/*
 * Still-image gallery item with zero playback duration and the base class's URI-only identity.
 */
package gallery.resource

import android.net.Uri
import app.draft2.FileValidationResult

data class ImageGalleryResource(
    override val sourceUri: Uri,
    override var album: String,
    override val height: Int,
    override val width: Int,
    val mimeType: String,
    override val validationResult: FileValidationResult?
) : GalleryResource() {

    override val playbackDurationMs: Long
        get() = 0

    /**
     * Without these overrides, the data class would generate field-wise equals and hashCode.
     */
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()
}
