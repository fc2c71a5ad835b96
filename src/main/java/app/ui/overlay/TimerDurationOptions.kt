package app.ui.overlay

import app.camera.TimerEntry
import app.camera.CameraCounter

/**
 * Опции таймера записи.
 */
class TimerDurationOptions : CameraCounter {

    /**
     *  Опции таймера.
     */
    override val durations: List<TimerEntry> = listOf(
        TimerEntry(durationMs = 3000),
        TimerEntry(durationMs = 5000),
        TimerEntry(durationMs = 10_000),
    )
}
