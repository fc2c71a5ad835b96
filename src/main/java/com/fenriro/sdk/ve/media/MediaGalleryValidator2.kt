/*
 * Classifies a Uri as a valid picture, a broken file or an unsupported format, and keeps the
 * result per Uri. validate answers Uri.EMPTY directly and otherwise runs validateFile only on a
 * cache miss. validateFile resolves the MIME type, rejects non-picture types and decodes just the
 * image bounds from the opened descriptor.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import app.ui2.UriFileOpener
import app.ui2.getMimeTypeFromUri
import app.effects2.MediaType
import app.draft2.FileValidationResult
import app.draft2.FileValidator

/**
 * Default implementation of [FileValidator] which validates image files.
 */
class MediaGalleryValidator2(context: Context) : FileValidator {

    private val appContext = context
    /**
     * Entries are never removed, so a file keeps its first result even if it later changes.
     */
    private val validationCache = mutableMapOf<Uri, FileValidationResult>()

    private fun validateFile(mediaFile: Uri): FileValidationResult {
        val mimeType = mediaFile.getMimeTypeFromUri(appContext)
            ?: return FileValidationResult.UNSUPPORTED_FORMAT
        return if (MediaType.fromMimeType(mimeType) == MediaType.PICTURE) {
            try {
                UriFileOpener.openFileDescriptor(appContext, mediaFile)?.use {
                    BitmapFactory.Options().apply {
                        // Decodes only the dimensions without allocating pixels; when decoding
                        // fails, outWidth and outHeight stay -1.
                        inJustDecodeBounds = true
                    }.let { options ->
                        BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
                        if (options.outHeight == -1 || options.outWidth == -1) {
                            FileValidationResult.BROKEN_FILE
                        } else {
                            FileValidationResult.VALID_FILE
                        }
                    }
                } ?: FileValidationResult.BROKEN_FILE
            } catch (e: Exception) {
                // Open or decode errors count as broken, and that result is cached like any other.
                Log.w("MediaGalleryValidator", e)
                FileValidationResult.BROKEN_FILE
            }
        } else {
            FileValidationResult.UNSUPPORTED_FORMAT
        }
    }

    override fun validate(mediaFile: Uri): FileValidationResult {
        val currentTimeMillis = SystemClock.elapsedRealtime()
        val result = if (mediaFile == Uri.EMPTY) {
            FileValidationResult.UNSUPPORTED_FORMAT
        } else {
            validationCache.getOrPut(mediaFile) { validateFile(mediaFile) }
        }
        Log.d("MediaGalleryValidator", "Validate image = $mediaFile, mime = ${mediaFile.getMimeTypeFromUri(appContext)}, result = $result, time = ${SystemClock.elapsedRealtime() - currentTimeMillis}")
        return result
    }
}
