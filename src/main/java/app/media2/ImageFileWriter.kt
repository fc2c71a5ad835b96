/*
 * Writes images and GIF data into the storage's audioFile directory as fileName.extension and
 * returns file URIs. saveImage takes the extension from the compress format and overwrites unless
 * skipIfExist is set, while saveGif keeps any existing file.
 */
package app.media2

import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import app.draft2.StorageProvider
import app.ui2.writeBytes

class ImageFileWriter(private val storageProviderFactory: StorageProvider) {

    private val directory: File
        get() = storageProviderFactory.getStorage().audioFile

    private fun buildFile(fileName: String, extension: String): File {
        return File(directory, "$fileName.$extension")
    }

    fun saveImage(
        fileName: String,
        bitmap: Bitmap,
        compressFormat: Bitmap.CompressFormat,
        quality: Int,
        skipIfExist: Boolean
    ): Uri? {
        // For example, CompressFormat.PNG gives the file name fileName.png.
        val extension = compressFormat.name.lowercase()
        val file = buildFile(fileName, extension)
        if (skipIfExist && file.exists()) {
            return file.toUri()
        }
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        var uri: Uri? = null
        // The URI is returned only when compress reports success; on failure the file stays in
        // place and null is returned.
        file.outputStream().use { bitmap.compress(compressFormat, quality, it) }.let {
            if (it) uri = file.toUri()
        }
        return uri
    }

    fun saveGif(fileName: String, buffer: ByteBuffer): Uri? {
        val file = buildFile(fileName, "gif")
        if (file.exists()) {
            return file.toUri()
        }
        // clear sets position to 0 and limit to capacity, so the whole buffer is copied whatever
        // its prior state; the cast keeps the call on Buffer's method.
        val bytes = ByteArray(buffer.capacity())
        ((buffer as Buffer).clear() as ByteBuffer).get(bytes)
        val uri = file.writeBytes(byteArray = bytes)?.toUri()
        // Deleting on a null result stops a later call from finding this file and returning it as
        // an existing GIF.
        if (uri == null) file.delete()
        return uri
    }
}
