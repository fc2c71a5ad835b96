package app.camera

import android.view.View

/**
 * The countdowns offered; a timer button holds its chosen entry as its tag.
 */
class TagTimerStateProvider(private val entries: List<TimerEntry>) : TimerStateProvider {
    override fun isTimerAvailable(): Boolean = entries.isNotEmpty()
    override fun timerEntries(): List<TimerEntry> = entries
    override fun getTimerEntry(view: View): TimerEntry? = view.tag as? TimerEntry
}
