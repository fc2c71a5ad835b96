/*
 * Routes a content URI to the video or image validator by the MIME type the content resolver
 * reports. An empty URI returns null, and audio is rejected as an unsupported format.
 */
package app.draft2

import android.content.Context
import android.net.Uri
import app.effects2.MediaType

class MediaUriValidator(
    private val context: Context,
    private val videoValidator: FileValidator,
    private val imageValidator: FileValidator,
) {

    fun validate(uri: Uri): FileValidationResult? {
        if (uri == Uri.EMPTY) return null

        val mimeType = context.contentResolver.getType(uri) ?: ""
        val result: FileValidationResult? = when (MediaType.fromMimeType(mimeType)) {
            MediaType.VIDEO -> videoValidator.validate(uri)
            MediaType.PICTURE -> imageValidator.validate(uri)
            MediaType.AUDIO -> FileValidationResult.UNSUPPORTED_FORMAT
            // Тип не определён по MIME, решаем по тексту URI
            else -> if (uri.toString().contains("video")) {
                videoValidator.validate(uri)
            } else {
                imageValidator.validate(uri)
            }
        }
        return result
    }
}
