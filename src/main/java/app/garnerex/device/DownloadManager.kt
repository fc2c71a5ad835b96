package app.garnerex.device

import android.net.Uri

/**
 * Downloads a remote track into the draft storage and gives the local file's uri.
 */
interface DownloadManager {
    suspend fun download(sourceUri: Uri, fileName: String): DataResult<Uri>
}
