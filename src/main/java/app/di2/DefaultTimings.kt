/*
 * Fixed CameraCounter whose durations hold two entries, 0 and 3000.
 */
package app.di2

import app.camera.CameraCounter
import app.camera.TimerEntry

internal class DefaultTimings : CameraCounter {
    override val durations: List<TimerEntry> = listOf(TimerEntry(0L), TimerEntry(3000L))
}
