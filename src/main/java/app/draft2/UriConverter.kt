/*
 * Maps a File to a file-scheme Uri and returns Uri.EMPTY for null; the class is open so it can be
 * substituted.
 */
package app.draft2

import android.net.Uri
import java.io.File

open class UriConverter {

    open fun toUri(file: File?): Uri = file?.let { Uri.fromFile(it) } ?: Uri.EMPTY

}
