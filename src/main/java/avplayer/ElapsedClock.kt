/*
 * Gives uptime from SystemClock.uptimeMillis passed through TimeUtils.microsToNanos; it stops
 * during deep sleep.
 */
package avplayer

import android.os.SystemClock
import app.ui2.TimeUtils

internal object ElapsedClock {
    fun getUptimeUs(): Long = TimeUtils.microsToNanos(SystemClock.uptimeMillis())
}
