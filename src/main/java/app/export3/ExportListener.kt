/*
 * Callbacks for reporting export progress and delivering the finished file.
 */
package app.export3

import java.io.File

interface ExportListener {
    fun onProgressChanged(progress: Int)
    fun onFileReady(file: File)
}
