package app.files

import android.net.Uri
import java.io.File

object UriFiles {

    fun copyTo(sourceUri: Uri, destFile: File): Uri {
        // Returns Uri.EMPTY when the source has no path; an existing destFile is
        // overwritten.
        return sourceUri.path?.let {
            File(it).copyTo(destFile, true)
        }?.let {
            Uri.fromFile(it)
        } ?: Uri.EMPTY
    }

    fun writeText(sourceFile: File, text: String): Uri {
        sourceFile.writeText(text)
        return Uri.fromFile(sourceFile)
    }
}
