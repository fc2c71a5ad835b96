/*
 * Produces a JPEG file in the cache directory from any image that can be decoded. It sizes the
 * target from the record resolution and the provided aspect ratio, decodes the source at a
 * power-of-two subsample, rotates the bitmap by the EXIF rotation and writes it at quality 100.
 * The source is opened twice, once to decode and once for EXIF, and each descriptor is closed
 * after use. The result is a file uri, the source uri, or Uri.EMPTY.
 */
package app.effects.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.ui2.UriFileOpener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Converts images to JPEG files in the cache directory, downscaled to the record size and
 * rotated by their EXIF orientation.
 */
class ImageConverter(
    private val context: Context,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
) {

    /**
     * Doubles the factor while both halved dimensions, divided by it, still reach the target. For
     * example, 4000x6000 with a 1080x1920 target gives half 2000x3000: factor 2 passes, then 1500
     * < 1920 stops it at 2. The decode is then 2000x3000, never smaller than the target.
     */
    private fun calculateInSampleSize(
        sourceWidth: Int,
        sourceHeight: Int,
        requiredWidth: Int,
        requiredHeight: Int,
    ): Int {
        var inSampleSize = 1
        if (sourceHeight > requiredHeight || sourceWidth > requiredWidth) {
            val halfWidth = sourceWidth / 2
            val halfHeight = sourceHeight / 2
            while (halfHeight / inSampleSize >= requiredHeight &&
                halfWidth / inSampleSize >= requiredWidth
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun decodeScaledBitmap(
        descriptor: ParcelFileDescriptor,
        requiredWidth: Int,
        requiredHeight: Int,
    ): Bitmap? {
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
        options.inSampleSize = calculateInSampleSize(
            options.outWidth, options.outHeight, requiredWidth, requiredHeight,
        )
        // The second pass needs bounds-only mode switched off to return an actual bitmap.
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
    }

    /**
     * Returns the uri of the converted file, [sourceUri] if the image can't be decoded,
     * or [Uri.EMPTY] if it can't be opened or written.
     */
    fun convertToJpeg(sourceUri: Uri): Uri {
        // The file is created up front, so every failure path below deletes it.
        val path = File(context.cacheDir, "${System.nanoTime()}.jpg").apply { createNewFile() }
        val resolution = mediaResolutionProvider.recordResolution
        val targetSize = mediaSizeResolver.resolveSize(
            resolution = resolution,
            aspectRatio = aspectRatioProvider.provide(),
        )

        val descriptor = UriFileOpener.open(context, sourceUri) ?: return Uri.EMPTY.also { path.delete() }
        // An undecodable image returns the source uri unchanged instead of Uri.EMPTY.
        val bitmap = descriptor.use { decodeScaledBitmap(it, targetSize.width, targetSize.height) }
            ?: return sourceUri.also { path.delete() }

        // A missing EXIF source yields 0, which skips the rotation step.
        val rotation = UriFileOpener
            .open(context, sourceUri)
            ?.use { ExifInterface(it.fileDescriptor).rotationDegrees } ?: 0

        val rotated = if (rotation != 0) {
            val matrix = Matrix().apply { preRotate(rotation.toFloat()) }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        } else {
            bitmap
        }

        return try {
            // An IOException while writing deletes the partial file and returns Uri.EMPTY.
            FileOutputStream(path).use { rotated.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            Uri.fromFile(path)
        } catch (e: IOException) {
            path.delete()
            Uri.EMPTY
        }
    }
}
