package app.ui.overlay

import app.camera.TimerEntry
import app.camera.TimerOptions

/**
 * Опции таймера записи.
 */
class TimerDurationOptions : TimerOptions {

    /**
     *  Опции таймера.
     */
    override val durations: List<TimerEntry> = listOf(
        TimerEntry(durationMs = 3000),
        TimerEntry(durationMs = 5000),
        TimerEntry(durationMs = 10_000),
    )
}
