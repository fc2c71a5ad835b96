package app.media3

import android.net.Uri

import app.draft2.FileValidationResult

/**
 * Sealed, so a when over EmptyMediaItem, PictureMediaItem and VideoMediaItem can be exhaustive.
 */
sealed class MediaItem {

    abstract val sourceUri: Uri
    abstract val displayName: String?

    abstract val validationResultType: FileValidationResult?
}
