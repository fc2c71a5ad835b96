/*
 * Checks that a Uri points to a local audio file that meets a minimum duration and, for WAV files,
 * has a header with the expected format code. The checks run in a fixed order and return the first
 * failure, so a network URL reports NETWORK_URL even if it is also too short.
 */
package app.draft2

import android.net.Uri
import android.util.Log
import app.effects2.MediaType
import app.media.MediaDurationProvider
import app.media.WavHeaderReader
import app.ui2.isFileUrl
import app.ui2.isNetworkUrl
import java.io.File
import java.io.IOException
import java.util.Locale

class TrackDataValidator(
    private val audioDurationExtractor: MediaDurationProvider
) : TrackValidator {
    override fun validate(trackUri: Uri, minTrackDurationMs: Long): TrackCheckResult {
        if (trackUri.isNetworkUrl)
            return TrackCheckResult.NETWORK_URL
        if (!trackUri.isFileUrl)
            return TrackCheckResult.WRONG_PATH
        // Throws if a file Uri carries no path.
        val trackPath = requireNotNull(trackUri.path)
        val mediaType = MediaType.fromFileName(trackPath)
        if (mediaType != MediaType.AUDIO)
            return TrackCheckResult.UNSUPPORTED_FORMAT
        val trackDurationMs = try {
            audioDurationExtractor.getDurationMsFromPath(trackPath)
        } catch (e: IOException) {
            Log.w(TAG, e)
            return TrackCheckResult.BROKEN_FILE
        } catch (e: IllegalArgumentException) { // do not crash when trying to extract data from broken files
            Log.w(TAG, e)
            return TrackCheckResult.BROKEN_FILE
        }

        // For example, with a 3000 ms minimum, a 2500 ms track returns MIN_DURATION before any WAV
        // header is read.
        if (trackDurationMs < minTrackDurationMs)
            return TrackCheckResult.MIN_DURATION
        if (File(trackPath).extension.lowercase(Locale.ENGLISH) == "wav") {
            val header = WavHeaderReader.readFromPath(trackPath)
            // A null header also fails this comparison.
            if (header?.audioFormat != (1).toShort())
                return TrackCheckResult.UNSUPPORTED_FORMAT
        }

        return TrackCheckResult.ACCEPTABLE
    }

    companion object {

        private const val TAG = "TrackDataValidator"
    }
}
