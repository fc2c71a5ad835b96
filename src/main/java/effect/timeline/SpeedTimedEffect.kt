/*
 * Attaches a t_2 drawable to a time span and reads its speed from drawable.a(). By default the
 * span runs from window 0 at time 0 to window 0 at time Int.MAX_VALUE, which isOpenEnded treats as
 * open.
 */
package effect.timeline

import app.video.TimeBundle
import com.fenriro.sdk.core.effects.t_2

class SpeedTimedEffect(
        effectDrawable: t_2,
        startTimeBundle: TimeBundle = TimeBundle(0, 0),
        startTotal: Int = 0,
        endTimeBundle: TimeBundle = TimeBundle(0, Int.MAX_VALUE),
        endTotal: Int = Int.MAX_VALUE
) : TimedEffect<t_2>(effectDrawable, startTimeBundle.window, startTimeBundle.time, startTotal, endTimeBundle.window, endTimeBundle.time, endTotal) {

    val speed: Float
        get() = drawable.a()

    override fun toString(): String {
        return "SpeedTimedEffect{${super.toString()}"
    }
}
