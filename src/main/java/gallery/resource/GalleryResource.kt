/*
 * Base type for gallery media whose identity is its source URI alone: equals and hashCode both go
 * through a name-based UUID built from the URI's UTF-8 string.
 */
package gallery.resource

import android.net.Uri
import android.os.ParcelUuid
import app.draft2.FileValidationResult
import java.util.UUID

abstract class GalleryResource {
    abstract val sourceUri: Uri
    abstract var album: String
    abstract val height: Int
    abstract val width: Int
    abstract val validationResult: FileValidationResult?
    abstract val playbackDurationMs: Long

    // Name-based UUID derived from the source URI
    val sourceUuid: ParcelUuid
        get() = ParcelUuid(UUID.nameUUIDFromBytes(sourceUri.toString().toByteArray(Charsets.UTF_8)))

    // Resources are identified by their source only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any subclass qualifies, so an image and a video with the same URI compare equal.
        if (other !is GalleryResource) return false
        return sourceUuid == other.sourceUuid
    }

    override fun hashCode(): Int {
        return sourceUuid.hashCode()
    }
}
