/*
 * Throttles clicks: a click passes only when more than the default animation duration has elapsed
 * since the last accepted click, measured on the monotonic elapsedRealtime clock.
 */
package app.effects.media

import android.os.SystemClock
import android.view.View
import app.ui.AnimationSettings
import app.ui.AnimationDuration

class DebouncedClickGuard : ClickGuard {
    private var lastClickTime: Long = 0L

    private val throttleConfig: AnimationDuration = AnimationSettings.defaultDuration

    override fun setLastClickTime(timestamp: Long) {
        lastClickTime = timestamp
    }

    override fun canClick(): Boolean {
        // With a 300 ms duration, a click 200 ms after the last one is refused.
        return SystemClock.elapsedRealtime() - getLastClickTime() > throttleConfig.milliseconds
    }

    override fun handleClick(view: View, onClick: (View) -> Unit) {
        if (canClick()) {
            // The time is recorded before onClick runs, so a click that arrives while the handler
            // is running is refused.
            setLastClickTime(SystemClock.elapsedRealtime())
            onClick(view)
        }
    }

    fun getLastClickTime(): Long = lastClickTime
}
