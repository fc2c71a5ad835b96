/*
 * Turns clip ranges into windows snapped to each source's sync times and keeps each window's start
 * offset on the joined timeline. updateWindows replaces the windows and the offsets together, so
 * getWindow and toGlobalPosition only accept indices of the latest call.
 */
package avplayer

import android.content.Context
import android.net.Uri
import app.video.VideoRecordRange
import app.video.export.SyncTimeReader
import app.ui2.TimeUtils

class WindowTimeline(private val context: Context) {
    private var windowOffsets: List<Long> = emptyList()
    var windows: List<TimeWindow> = emptyList()
        private set

    /**
     * Throws IndexOutOfBoundsException for an index outside the current windows.
     */
    fun getWindow(window: Int): TimeWindow = windows[window]

    /**
     * For example, offsets [0, 3000, 5000] with window 2 at 100 give 5100.
     */
    fun toGlobalPosition(currentWindow: Int, currentPositionMs: Long): Long {
        return currentPositionMs + windowOffsets[currentWindow]
    }

    fun updateWindows(videoRanges: List<VideoRecordRange>) {
        // One reader for each distinct URI, so clips from the same source share it; if opening one
        // fails, the readers already opened are closed before rethrowing.
        val readers: MutableMap<Uri, SyncTimeReader> = mutableMapOf()
        videoRanges.forEach { range ->
            readers.getOrPut(range.sourceUri) {
                try {
                    SyncTimeReader(context, range.sourceUri, true)
                } catch (e: Throwable) {
                    readers.values.forEach { it.close() }
                    throw e
                }
            }
        }
        windows = videoRanges.map { range ->
            val reader = readers.getValue(range.sourceUri)
            // Snaps the start with findNextSyncTime and the end with findPrevSyncTime; if either
            // lookup throws, the converted playFromMs and playToMs are used unsnapped.
            kotlin.runCatching {
                reader.findNextSyncTime(TimeUtils.microsToNanos(range.playFromMs))
                    .let { startUs -> TimeWindow(startUs, reader.findPrevSyncTime(TimeUtils.microsToNanos(range.playToMs + 1))) }
            }.getOrNull() ?: TimeWindow(TimeUtils.microsToNanos(range.playFromMs), TimeUtils.microsToNanos(range.playToMs))
        }
        readers.forEach { it.value.close() }

        // Entry i is the converted sum of the lengths of windows 0 to i-1, so durations d0, d1, d2
        // give [0, d0, d0+d1]; with no windows the list is still [0].
        windowOffsets = buildList {
            add(0L)
            var offset = 0L
            windows.dropLast(1).forEach {
                offset += TimeUtils.nanosToMicros(it.durationUs)
                add(offset)
            }
        }
    }
}
