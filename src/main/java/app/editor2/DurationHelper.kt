package app.editor2

import app.media.VideoDetails
import app.video.TimeBundle

/**
 * Maps a position on the whole timeline (ms) to the range it falls in and the ms into that range's
 * played part, and back. Ranges follow one another in list order.
 */
class DurationHelper {
    private var lengths: List<Int> = emptyList()

    fun setRanges(ranges: List<VideoDetails>) {
        lengths = ranges.map { (it.playToMs - it.playFromMs).toInt() }
    }

    fun getTotalDuration(): Int = lengths.sum()

    fun getTotalPosition(window: Int, time: Int): Int = lengths.take(window).sum() + time

    fun getCompositionPosition(bundle: TimeBundle): Int = getTotalPosition(bundle.window, bundle.time)

    /**
     * A position past the end gives the end of the last range.
     */
    fun getTimeBundleFromTotalPosition(position: Int): TimeBundle {
        var rest = position
        lengths.forEachIndexed { window, length ->
            if (rest < length) return TimeBundle(window, rest)
            rest -= length
        }
        return TimeBundle(maxOf(lengths.lastIndex, 0), lengths.lastOrNull() ?: 0)
    }
}
