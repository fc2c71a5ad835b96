/*
 * Stores a span as a start and an end position, each made of a window index, a time within that
 * window and a total. All bounds are mutable so subclasses can move them, and covers tests a
 * position by window and time only, ignoring the totals.
 */
package effect.timeline

import app.video.TimeBundle

open class TimeSpan protected constructor(
        var startWindow: Int,
        var startTime: Int,
        var startTotal: Int,
        var endWindow: Int,
        var endTime: Int,
        var endTotal: Int
) {
    /** Whether the given window/time position lies inside this span (bounds inclusive). */
    fun covers(timeBundle: TimeBundle): Boolean {
        val window = timeBundle.window
        val time = timeBundle.time

        // Example: for a span from window 2 at time 500 to window 4 at time 100, window 3 is
        // covered at any time here, window 2 needs time ≥ 500 and window 4 needs time ≤ 100.
        if (window < this.endWindow && this.startWindow + 1 <= window) {
            return true
        }

        val isStartWindow = window == this.startWindow
        val isEndWindow = window == this.endWindow

        if (isStartWindow && isEndWindow) {
            return this.startTime <= time && time <= this.endTime
        }

        if (isStartWindow) {
            return time >= this.startTime
        }

        if (isEndWindow) {
            return time <= this.endTime
        }

        return false
    }

    val isOpenEnded: Boolean
        get() = endWindow == Int.MAX_VALUE || endTime == Int.MAX_VALUE

    override fun toString(): String {
        return ", startWindow = $startWindow, startTime = $startTime, startTotal = $startTotal, endWindow = $endWindow, endTime = $endTime, endTotal = $endTotal"
    }
}
