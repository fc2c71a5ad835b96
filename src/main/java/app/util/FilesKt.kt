package app.util

import java.io.File

/**
 * Deletes the file or directory with all it holds; a failure is ignored.
 */
fun deleteQuietly(file: File?) {
    try {
        file?.deleteRecursively()
    } catch (e: SecurityException) {
    }
}

fun deleteMatching(files: Array<File>, predicate: (File) -> Boolean) =
    files.filter(predicate).forEach(::deleteQuietly)
