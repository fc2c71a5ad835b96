/*
 * Represents a track download's state: idle, in progress with a progress value, finished with its
 * file, or failed.
 */
package app.autocut

import java.io.File

sealed class DownloadState {
    object Idle : DownloadState()
    class Progress(val trackId: String, val progress: Int) : DownloadState()
    class Downloaded(val trackId: String, val file: File) : DownloadState()
    class Failed(private val message: String?) : DownloadState()
}
