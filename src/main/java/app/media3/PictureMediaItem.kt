package app.media3

import android.net.Uri

import app.draft2.FileValidationResult

/**
 * Unlike EmptyMediaItem, every field must be given explicitly.
 */
data class PictureMediaItem(
    override val sourceUri: Uri,
    override val displayName: String?,
    val albumName: String,
    override val validationResultType: FileValidationResult?
) : MediaItem()
