/*
 * Adds a drawable of some h_2 subtype to TimeSpan, takes the uuid from that drawable, and lets
 * callers move either bound in place. setStart and setEnd each overwrite window, time and total
 * together from one TimeBundle plus a total.
 */
package effect.timeline

import app.video.TimeBundle
import com.fenriro.sdk.core.effects.h_2
import java.util.UUID

open class TimedEffect<T : h_2> protected constructor(
        val drawable: T,
        startWindow: Int,
        startTime: Int,
        startTotal: Int,
        endWindow: Int,
        endTime: Int,
        endTotal: Int
) : TimeSpan(startWindow, startTime, startTotal, endWindow, endTime, endTotal) {
    val uuid: UUID
        get() = drawable.uuid

    fun setEnd(endTimeBundle: TimeBundle, total: Int) {
        endWindow = endTimeBundle.window
        endTime = endTimeBundle.time
        endTotal = total
    }

    fun setStart(startTimeBundle: TimeBundle, total: Int) {
        startWindow = startTimeBundle.window
        startTime = startTimeBundle.time
        startTotal = total
    }

    override fun toString(): String {
        return "drawable = $drawable + ${super.toString()}"
    }
}
