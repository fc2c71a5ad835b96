/*
 * Finds the duration of the first video track, or the first audio track when video is false, in a
 * source given as a URI or a file path. Each call opens a new MediaExtractor and picks the track
 * by MIME prefix. It reads the duration from the track format or, when that key is absent, by
 * scanning samples, then releases the extractor. Content URIs are served from durationCache, and
 * the millisecond variants convert the microsecond result.
 */
package app.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.ui2.isContentUrl
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Retrieves the duration of the first video or audio track of a media source
 */
class MediaDurationProvider(
    private val video: Boolean = true
) {
    /**
     * Returns the first track whose MIME starts with the prefix, so "video/avc" matches "video/";
     * returns -1 when no track matches.
     */
    private fun findTrackIndex(extractor: MediaExtractor, mimePrefix: String): Int {
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith(mimePrefix) == true) return index
        }
        return -1
    }

    private fun extractDurationFromSource(
        context: Context,
        uri: Uri,
        headers: Map<String, String>?
    ) =
        MediaExtractor().run {
            try {
                // If opening fails, the extractor is released before the rethrow, so a bad source
                // does not leak it.
                setDataSource(context, uri, headers)
            } catch (e: Throwable) {
                release()
                throw e
            }
            extractDurationUs(this)
        }

    /**
     * Retrieves duration in microseconds.
     */
    private fun extractDurationUs(extractor: MediaExtractor): Long {
        val trackIndex = findTrackIndex(
            extractor,
            if (video) "video/" else "audio/"
        )
        // No such track is an IllegalArgumentException, as the callers expect of a bad source.
        require(trackIndex >= 0) { extractor.release(); "No ${if (video) "video" else "audio"} track" }
        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        if (format.containsKey(MediaFormat.KEY_DURATION))
            return (format.getLong(MediaFormat.KEY_DURATION)).also {
                extractor.release()
            }
        else {
            // With no duration key, the code jumps to the last sync sample and walks forward,
            // keeping the largest sample time; samples at 0, 33333 and 66666 µs give 66666.
            extractor.seekTo(Long.MAX_VALUE, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            var duration = extractor.sampleTime
            while (extractor.advance())
                duration = maxOf(duration, extractor.sampleTime)
            extractor.release()
            return duration
        }
    }

    fun getDurationUs(
        context: Context,
        uri: Uri,
        headers: Map<String, String>?
    ) =
        if (uri.isContentUrl) {
            val key = Pair(uri, video)
            // Only content URIs use the cache, keyed by URI and track kind; a failing extraction
            // throws before put, so nothing is stored for it.
            durationCache.get(key) ?: extractDurationFromSource(context, uri, headers).also {
                durationCache.put(key, it)
            }
        } else extractDurationFromSource(context, uri, headers)

    @Throws(IOException::class)
    fun getDurationUsFromPath(path: String) =
        MediaExtractor().run {
            try {
                setDataSource(path)
            } catch (e: Throwable) {
                release()
                throw e
            }
            extractDurationUs(this)
        }

    /**
     * The conversion truncates, so 1500999 µs becomes 1500 ms.
     */
    fun getDurationMs(
        context: Context,
        uri: Uri,
        headers: Map<String, String>? = null
    ) = TimeUnit.MICROSECONDS.toMillis(getDurationUs(context, uri, headers))

    @Throws(IOException::class)
    fun getDurationMsFromPath(path: String) = TimeUnit.MICROSECONDS.toMillis(getDurationUsFromPath(path))

    companion object
}
