/*
 * Pairs an x_2 drawable with a time span whose default end is window and time Int.MAX_VALUE, so an
 * effect made without an end is open-ended. provide() builds a new effect with the same bounds. It
 * uses the drawable's own provide() result when the drawable is a Provider yielding an x_2, and
 * otherwise reuses the same drawable.
 */
package effect.timeline

import app.effects2.Provider
import app.video.TimeBundle
import com.fenriro.sdk.core.effects.x_2

class VisualTimedEffect(
        effectDrawable: x_2,
        startTimeBundle: TimeBundle = TimeBundle(0, 0),
        startTotal: Int = 0,
        endTimeBundle: TimeBundle = TimeBundle(Int.MAX_VALUE, Int.MAX_VALUE),
        endTotal: Int = Int.MAX_VALUE
) : TimedEffect<x_2>(effectDrawable, startTimeBundle.window, startTimeBundle.time, startTotal, endTimeBundle.window, endTimeBundle.time, endTotal), Provider<VisualTimedEffect> {
    override fun provide(): VisualTimedEffect {
        var provided: x_2? = (drawable as? Provider<*>)?.provide() as? x_2
        if (provided == null) {
            provided = this.drawable
        }
        return VisualTimedEffect(provided!!, TimeBundle(startWindow, startTime), startTotal, TimeBundle(endWindow, endTime), endTotal)
    }

    override fun toString(): String {
        return "VisualTimedEffect{${super.toString()}"
    }
}
