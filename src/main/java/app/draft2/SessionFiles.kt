/*
 * Gives a session its working files, some as properties and the thumbnail and output files through
 * methods.
 */
package app.draft2

import java.io.File

interface SessionFiles {
    val maskFile: File
    val audioFile: File
    val previewFile: File
    val tempFile: File
    fun getThumbnailFile(): File
    fun getOutputFile(): File
}
