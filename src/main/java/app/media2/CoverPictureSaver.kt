/*
 * Writes a bitmap as a PNG named cover_picture_bitmap through ImageFileWriter, replacing any
 * earlier file, and returns its URI, or null when compression fails.
 */
package app.media2

import android.graphics.Bitmap
import android.net.Uri

class CoverPictureSaver(private val objectToFileManager: ImageFileWriter) {

    companion object {
        private const val COVER_PICTURE_NAME = "cover_picture_bitmap"
        private const val COVER_PICTURE_QUALITY = 100
    }

    fun saveBitmap(bitmap: Bitmap): Uri? {
        return objectToFileManager.saveImage(
            COVER_PICTURE_NAME,
            bitmap,
            Bitmap.CompressFormat.PNG,
            COVER_PICTURE_QUALITY,
            skipIfExist = false
        )
    }
}
