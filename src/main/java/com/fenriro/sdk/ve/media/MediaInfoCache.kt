package com.fenriro.sdk.ve.media

import android.media.MediaFormat
import android.net.Uri

/**
 * Caches key frames and time ranges per file so that the [FFmpegMediaExtractor] metadata
 * is read once for a file.
 * Please note that the cache seeks the given extractor, so its read position changes.
 */
object MediaInfoCache {
    /**
     * Entries are never evicted. They are keyed only by Uri, so another extractor for the same Uri
     * gets the first result.
     */
    private val keyFrameCache = LinkedHashMap<Uri, List<Long>>()

    private val timeRangeCache = LinkedHashMap<Uri, LongRange>()

    @JvmStatic
    @Synchronized
    fun getKeyFrames(uri: Uri, extractor: FFmpegMediaExtractor): List<Long> {
        return keyFrameCache.getOrPut(uri) {
            KeyFrameExtractor.extractKeyFrames(extractor)
        }
    }

    @JvmStatic
    @Synchronized
    fun getTimeRange(uri: Uri, extractor: FFmpegMediaExtractor): LongRange {
        return timeRangeCache.getOrPut(uri) {
            extractor.seekTo(Long.MIN_VALUE)
            val start = extractor.currentSampleTime()

            // Seeks near the stated duration, then walks to the last sample. It takes the maximum
            // because sample times need not rise in order. The end is the last sample's start, and
            // the extractor is left past the end.
            extractor.seekTo(extractor.trackFormat.getLong(MediaFormat.KEY_DURATION))
            var end = extractor.currentSampleTime()

            while (extractor.advance()) {
                end = maxOf(end, extractor.currentSampleTime())
            }

            LongRange(start, end)
        }
    }

}
