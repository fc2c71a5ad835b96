package app.media3

import android.net.Uri

import app.draft2.FileValidationResult

/**
 * PictureMediaItem's fields plus duration; no field has a default.
 */
data class VideoMediaItem(
    override val sourceUri: Uri,
    override val displayName: String?,
    val albumName: String,
    val duration: Long,
    override val validationResultType: FileValidationResult?
) : MediaItem()
