package app.media3

import android.net.Uri

import app.draft2.FileValidationResult

/**
 * Picture's fields plus duration; no field has a default.
 */
data class Video(
    override val sourceUri: Uri,
    override val displayName: String?,
    val albumName: String,
    val duration: Long,
    override val validationResultType: FileValidationResult?
) : MediaItem()
