package app.media3

import android.net.Uri

import app.draft2.FileValidationResult

/**
 * Unlike Empty, every field must be given explicitly.
 */
data class Picture(
    override val sourceUri: Uri,
    override val displayName: String?,
    val albumName: String,
    override val validationResultType: FileValidationResult?
) : MediaItem()
