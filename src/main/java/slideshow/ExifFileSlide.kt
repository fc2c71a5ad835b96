/*
 * Decodes an image from a file descriptor, corrects it by its EXIF orientation, scales it to the
 * video size and uploads it to a GL texture. measureSlide owns the descriptor and closes it
 * through use. Each intermediate bitmap is passed on with recycling enabled, so the decoded and
 * rotated bitmaps are released once they have been drawn.
 */
package slideshow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import app.gl.GlUtils

class ExifFileSlide(
    private val parcelFd: ParcelFileDescriptor?,
    private val videoSize: Size,
) : SlideLoader {

    /**
     * Returns the input untouched for normal or unknown orientations; otherwise it returns a
     * transformed copy and recycles the input. On OutOfMemoryError it logs the error and returns
     * the input unrotated.
     */
    private fun applyExifRotation(orientation: Int, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.setRotate(90f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.setRotate(180f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.setRotate(-90f)
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.setScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                // Rotating 180° and then mirroring horizontally gives a vertical flip. The
                // transpose and transverse cases likewise combine a quarter turn with a mirror.
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }

        return try {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
                bitmap.recycle()
            }
        } catch (e: OutOfMemoryError) {
            Log.d("SlideShowTask", "Create Bitmap: ${e.message}")
            bitmap
        }
    }

    override fun measureSlide(textureID: Int, scaler: ViewportScaler): Size {
        // A null descriptor fails at once with a RuntimeException.
        if (parcelFd == null) {
            throw RuntimeException("Error load image")
        }

        return parcelFd.use {
            val imageBitmap = BitmapFactory.decodeFileDescriptor(parcelFd.fileDescriptor)

            // This size is captured before EXIF rotation, so a 90° or 270° image reports its width
            // and height unswapped.
            val imageSize = Size(imageBitmap.width, imageBitmap.height)

            val exifInterface = ExifInterface(parcelFd.fileDescriptor)
            val orientation = exifInterface.getAttributeInt(
                "Orientation",
                ExifInterface.ORIENTATION_NORMAL
            )
            GlUtils.loadTexture(
                textureID = textureID,
                image = scaler.scale(videoSize, applyExifRotation(orientation, imageBitmap), true),
                recycle = true
            )

            imageSize
        }
    }
}
