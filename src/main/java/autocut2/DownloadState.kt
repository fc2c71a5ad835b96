/*
 * A track's download is not started, finished, or in progress.
 */
package autocut2

sealed class DownloadState {
    object NotDownloaded : DownloadState()
    object Downloaded : DownloadState()
    object Downloading : DownloadState()
}
