/*
 * Builds file names around one timestamp pattern, parses that timestamp back to sort URIs oldest
 * first, and maps a video URI to a sibling image file.
 */
package app.media

import android.net.Uri
import android.util.Log
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaFileNamer {
    companion object {
        fun toFile(
            videoUri: Uri,
            imageFormat: String,
        ): File =
            Uri.parse(videoUri.toString().replace(Regex("mp4$"), imageFormat)).path.orEmpty().let(::File)

    }

    /**
     * The lazy value takes no lock and SimpleDateFormat keeps mutable state, so one instance
     * expects use from a single thread.
     */
    private val dateFormatter by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDateFormat(
            "yyyy-MM-dd'T'HH-mm-ss.SSS",
            Locale.US
        )
    }

    private fun parseDateFromUri(videoUri: Uri): Date {
        // Strips the extension taken after the last dot of the whole URI. When the URI has no dot,
        // the delimiter is a lone ".", which strips from the segment's last dot if the segment has
        // one.
        val segment = videoUri.lastPathSegment?.substringBeforeLast(
            "." + videoUri.toString().substringAfterLast('.', "")
        )
        return try {
            // A segment that does not match the pattern, or a URI with no last segment, falls back
            // to the current time.
            segment?.let(dateFormatter::parse) ?: Date()
        } catch (e: ParseException) {
            Log.e("MediaFileNameHelper", "Cannot extract date from $segment")
            Date()
        } catch (e: NumberFormatException) {
            Log.e("MediaFileNameHelper", "Cannot extract date from $segment")
            Date()
        }
    }

    fun createExportName(): String =
        "export" + "_" + dateFormatter.format(Date())

    /**
     * Equal hashes give equal names, and a negative hash yields a name starting with "-".
     */
    fun createNameFromHash(hashSource:Any): String = "${hashSource.hashCode()}.mp4"

    fun currentTimestamp() = dateFormatter.format(Date())

    fun createVoiceRecordName() = "voice_record_${dateFormatter.format(Date())}.wav"

    /**
     * Oldest first; each date is parsed once before sorting.
     */
    fun sortByDate(videoFiles: Array<Uri>) = videoFiles.map { it to parseDateFromUri(it) }.sortedWith { pair1, pair2 ->
        compareValues(
            pair1.second,
            pair2.second
        )
    }.map { it.first }

}
