package app.media3

import android.net.Uri

import app.draft2.FileValidationResult

/**
 * Every field has a default, so EmptyMediaItem() gives a placeholder with Uri.EMPTY.
 */
data class EmptyMediaItem(
    override val sourceUri: Uri = Uri.EMPTY,
    override val displayName: String? = null,
    val albumName: String = "",
    override val validationResultType: FileValidationResult? = null
) : MediaItem()
