package app.util

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

private val IGNORED_ENTRIES = setOf(
    "__MACOSX",
    "Ds_Store",
)

/**
 * Matches as a prefix of the whole entry path, ignoring case.
 */
private fun isIgnoredEntry(
    filename: String,
) = IGNORED_ENTRIES.any {
    filename.startsWith(it, ignoreCase = true)
}

private fun ensureDirectory(path: String?) {
    if (path != null) {
        with(File(path)) {
            if (!exists()) mkdirs()
        }
    }
}

@Throws(IOException::class, InsecureZipFileException::class)
fun unzipToDirectory(zipFile: File): File {
    val zip = zipFile

    val fin = FileInputStream(zip)
    val buffer = ByteArray(1024)

    // Entries are extracted into the zip file's own parent directory.
    val parentPath = zip.parent ?: zip.path

    val destinationDirectoryCanonicalPath = File(parentPath).canonicalPath

    // Files written by this extraction, which a later entry for their directory keeps.
    val extracted = mutableListOf<String>()
    ZipInputStream(BufferedInputStream(fin)).use { zin ->
        var entry: ZipEntry?
        while (zin.nextEntry.also { entry = it } != null) {
            val ze = entry!!
            val entryPath = ze.name
            val filePath = "$destinationDirectoryCanonicalPath/$entryPath"

            val f = File(filePath)
            val f_CanonicalPath = f.canonicalPath
            // Rejects any entry whose canonical path leaves the destination, such as one using
            // "../". The trailing separator stops a sibling like "dest2" from matching.
            if (!f_CanonicalPath.startsWith(destinationDirectoryCanonicalPath + File.separator)) {
                throw InsecureZipFileException()
            }

            // skip service entries of the bundle
            if (isIgnoredEntry(entryPath)) continue

            if (ze.isDirectory) {
                if (f.exists() && extracted.none { it.startsWith(f.path + File.separator) }) f.deleteRecursively()
                f.mkdirs()
            } else {
                ensureDirectory(f.parent)
                extracted += f.path

                val fout = FileOutputStream(filePath)
                while (true) {
                    val len = zin.read(buffer)
                    if (len == -1) break
                    fout.write(buffer, 0, len)
                }
                fout.close()
                zin.closeEntry()
            }
        }
    }

    val fileName = zip.nameWithoutExtension
    val file = File("$destinationDirectoryCanonicalPath/$fileName")

    // double-check
    val fileCanonicalPath = file.canonicalPath
    // The returned path is named by zip.nameWithoutExtension and must exist once extraction ends.
    if (!fileCanonicalPath.startsWith(destinationDirectoryCanonicalPath) || !file.exists()) {
        throw InsecureZipFileException()
    }

    return file
}
