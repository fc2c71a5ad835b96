/*
 * Downloads a track under a derived file name and reports the outcome through one of two
 * callbacks. On success, it passes on a local copy of the track. If the download result is empty,
 * it passes on the track unchanged instead.
 */
package download.track

import android.net.Uri
import app.garnerex.device.DataResult
import app.garnerex.device.DownloadManager
import app.garnerex.device.ErrorResult
import audio.browser.AudioTrack2
import audio.browser.DataSourceType

suspend fun DownloadManager.downloadTrackInternal(
    trackData: AudioTrack2,
    categoryName: String?,
    success: (AudioTrack2) -> Unit,
    fail: (ErrorResult) -> Unit
) {
    // A category gives "category_title", e.g. "Rock" and "Song" give "Rock_Song". Otherwise a
    // non-empty subtitle gives "title - subtitle". A null or empty subtitle gives just the title.
    val filename = categoryName?.let { "${it}_${trackData.title}" } ?: trackData.subtitle?.let {
        if (it.isNotEmpty()) "${trackData.title} - ${trackData.subtitle}"
        else trackData.title
    } ?: trackData.title

    val result = download(
        sourceUri = trackData.uri,
        fileName = filename
    )
    when (result) {
        is DataResult.Success -> {
            success(
                if (result.data != Uri.EMPTY) {
                    trackData.copy(
                        title = categoryName?.let { filename } ?: trackData.title,
                        uri = result.data,
                        source = DataSourceType.LOCAL
                    )
                } else {
                    trackData
                }
            )
        }

        is DataResult.Failure -> fail(result.error)
    }
}
