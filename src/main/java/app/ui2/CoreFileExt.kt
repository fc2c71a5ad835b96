/*
 * Helpers for files and URIs: reading a JSON file, finding MIME types, extracting a zip archive
 * beside itself, waiting until a file stops growing, and writing bytes. Most failures are logged
 * and turned into empty or null results. waitAccess is the exception: it throws, so that callers
 * can tell a timeout from a missing file.
 */
package app.ui2

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.system.ErrnoException
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeoutException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.io.writeBytes as writeAllBytes
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps a nonstandard MIME name to its standard form; unknown types pass through unchanged.
 */
private val mimeAliases = mapOf("image/jpg" to "image/jpeg")

private fun String.normalizeMimeType() = mimeAliases[this] ?: this

fun File.readJsonFile(): JSONObject =
    try {
        // A missing or empty file gives an empty object without parsing, and malformed JSON is
        // logged and also gives one. Read errors other than JSONException propagate.
        if (!exists() || length() <= 0) {
            JSONObject()
        } else {
            JSONObject(readText())
        }
    } catch (e: JSONException) {
        Log.w("CoreFileExt", e)
        JSONObject()
    }

/**
 * Gives an empty string when the MIME type has no known extension.
 */
fun mimeTypeToExtension(mimeType: String): String =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty()

fun Uri.getMimeTypeFromUri(context: Context): String? =
    if (scheme == ContentResolver.SCHEME_CONTENT) {
        context.contentResolver.getType(this)?.normalizeMimeType()
    } else {
        toString().substringAfterLast(".").lowercase().let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }
    }

/**
 * Reads the container MIME type through MediaMetadataRetriever. The retriever is released even
 * when setDataSource fails, and a failure gives null.
 */
fun Uri.getMimeTypeByMetadata(context: Context): String? {
    var mimeType: String? = null
    try {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(context, this)
            mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        } finally {
            mediaMetadataRetriever.release()
        }
    } catch (e: IllegalArgumentException) {
        Log.w("CoreFileExt", "getMimeTypeByMetadataRetriever: ", e)
    } catch (e: RuntimeException) {
        Log.w("CoreFileExt", "getMimeTypeByMetadataRetriever: ", e)
    }
    return mimeType
}

private fun String?.ensureDirectory() {
    this ?: return
    val valDir = File(this)
    if (!valDir.exists()) {
        valDir.mkdirs()
    }
}

// Extracts the archive next to itself and returns the entry named after the archive without its extension.
fun File.unzipToDirectory(): File {
    val sourceStream = this.inputStream()
    var len: Int
    val buff = ByteArray(1024)
    // Entries land in the archive's own directory. The trailing slash makes the prefix check
    // reject a sibling such as "/data/xy" when the target is "/data/x".
    val destinationFilePath = File(parent ?: path).canonicalPath + "/"
    // Files written by this extraction, which a later entry for their directory keeps.
    val extracted = mutableListOf<String>()
    ZipInputStream(BufferedInputStream(sourceStream)).use { zis ->
        var zipEntry: ZipEntry?
        while (zis.nextEntry.also { zipEntry = it } != null) {
            zipEntry?.let { ze ->
                val valFile = File("$destinationFilePath/${ze.name}")
                // Entries whose canonical path escapes the destination, such as names containing
                // "../", are skipped.
                if (!valFile.canonicalPath.startsWith(destinationFilePath)) {
                    Log.w("CoreFileExt", "Skipping entry outside of $destinationFilePath: ${ze.name}")
                    return@let
                }
                val valPath = valFile.path
                if (ze.isDirectory) {
                    if (valFile.exists() && extracted.none { it.startsWith(valPath + "/") }) {
                        // A directory left from an earlier extraction is removed first, along
                        // with its files.
                        valFile.deleteRecursively()
                    }
                    valFile.mkdirs()
                    return@let
                }
                valFile.parent.ensureDirectory()
                extracted += valPath
                FileOutputStream(valPath).use { destinationStream ->
                    while (zis.read(buff).also { len = it } != -1) {
                        destinationStream.write(buff, 0, len)
                    }
                }
                zis.closeEntry()
            }
        }
    }
    // The entry's existence is not checked; for example, "pack.zip" gives "<dir>/pack".
    return File(destinationFilePath + nameWithoutExtension)
}

// Polls the file size until two consecutive reads match, i.e. the file is no longer being written.
@Throws(FileNotFoundException::class, TimeoutException::class)
suspend fun File.waitAccess(timeout: Long) {
    // Polls are 500 ms apart, so a timeout of 3000 gives up to 6 reads. A match needs two reads,
    // so success needs a timeout of at least 1000.
    require(timeout > 0)
    val delay = 500L
    var counter = (timeout / delay).toInt()
    var lengthLast: Long = Long.MIN_VALUE
    do {
        val lengthCurrent = length()
        Log.d("CoreFileExt", "Wait: current = $lengthLast, updated = $lengthCurrent; $absolutePath")
        if (lengthCurrent == lengthLast) {
            // A stable length of zero, which is also what a missing file reports, counts as
            // absent.
            if (lengthCurrent <= 0) {
                throw FileNotFoundException("File $absolutePath does not exist!")
            }
            Log.d("CoreFileExt", "Completed = $absolutePath")
            return
        }
        delay(delay)
        lengthLast = lengthCurrent
    } while (--counter > 0)
    throw TimeoutException("Timeout! File = $absolutePath should have been completed!")
}

/**
 * Turns both failures of waitAccess into null.
 */
suspend fun File.waitAccessOrNull(timeout: Long): File? {
    return try {
        waitAccess(timeout)
        this
    } catch (e: TimeoutException) {
        Log.w("CoreFileExt", "Timeout while waiting for access to file = $absolutePath")
        null
    } catch (e: FileNotFoundException) {
        null
    }
}

/**
 * Returns this file on success, or null after a logged IOException or ErrnoException.
 */
fun File.writeBytes(byteArray: ByteArray): File? {
    try {
        writeAllBytes(byteArray)
        return this
    } catch (e: IOException) {
        Log.e("FileExt", "Can not write to file", e)
    } catch (e: ErrnoException) {
        Log.e("FileExt", "Can not write to file", e)
    }
    return null
}
