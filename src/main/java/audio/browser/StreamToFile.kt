/*
 * Copies a stream into the file at a path, closing both streams, and returns the number of bytes
 * copied.
 */
package audio.browser

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

@Throws(FileNotFoundException::class)
fun InputStream.copyToFile(file: String): Long = use { input ->
    File(file).outputStream().use { output ->
        input.copyTo(output)
    }
}
