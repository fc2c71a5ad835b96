/*
 * Copies an input stream into a file path and returns the number of bytes copied.
 */
package audio.browser

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Both streams are closed by use, even when the copy throws. An existing file at the path is
 * truncated and overwritten.
 */
@Throws(FileNotFoundException::class)
private fun copyStream(inputStream: InputStream, file: String): Long = inputStream.use { input ->
    FileOutputStream(File(file)).use {output ->
        input.copyTo(output)
    }
}

@Throws(FileNotFoundException::class)
internal fun copyToFile(inputStream: InputStream, destFile: String) = copyStream(inputStream, destFile)
