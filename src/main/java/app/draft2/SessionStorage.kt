/*
 * Lays out a session directory tree under a root directory by converting each File to a Uri,
 * appending one path segment and converting back. The session directory is created at
 * construction, while the movies, slideshow, audio and camera directories are created on each
 * access to their accessors. audioDir sits directly under the root, whereas the others sit under
 * the session directory.
 */
package app.draft2

import androidx.core.net.toFile
import java.io.File

class SessionStorage(uriHelper: UriConverter, storageDir: File) : SessionFiles {

    val sessionName = "session"

    override val maskFile = storageDir

    /**
     * toFile accepts only a file-scheme Uri, so uriHelper must return one for maskFile.
     */
    private val sessionDir = uriHelper.toUri(maskFile)
        .buildUpon()
        .appendPath(sessionName)
        .build()
        .toFile()
        .apply {
            if (!exists()) mkdirs()
        }

    private val moviesDir = uriHelper.toUri(sessionDir)
        .buildUpon()
        .appendPath("movies")
        .build()
        .toFile()

    private val audioDir = uriHelper.toUri(maskFile)
        .buildUpon()
        .appendPath("audio")
        .build()
        .toFile()

    private val cameraDir = uriHelper.toUri(sessionDir)
        .buildUpon()
        .appendPath("camera")
        .build()
        .toFile()

    private val slideshowDir = uriHelper.toUri(sessionDir)
        .buildUpon()
        .appendPath("slideshow")
        .build()
        .toFile()

    private val sessionRoot = sessionDir
    override val audioFile = sessionRoot

    override val previewFile: File
        get() = moviesDir.apply {
            if (!exists()) mkdirs()
        }

    override val tempFile: File
        get() = slideshowDir.apply {
            if (!exists()) mkdirs()
        }

    override fun getThumbnailFile(): File = audioDir.apply {
        if (!exists()) mkdirs()
    }

    override fun getOutputFile(): File = cameraDir.apply {
        if (!exists()) mkdirs()
    }
}
