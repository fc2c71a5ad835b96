package files

import java.io.File
import java.io.FileFilter

object FileUtils {

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    fun clearDirectory(dir: File): Boolean =
        dir.listFiles()?.map { it.deleteRecursively() }?.all { it } ?: false

    fun filterFiles(files: Array<File>, filter: FileFilter): List<File> = files.filter(filter::accept)
}
