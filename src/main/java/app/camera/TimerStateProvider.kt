package app.camera

import android.view.View

/**
 * Whether the recording timer is offered, its entries, and the entry a timer button holds.
 */
interface TimerStateProvider {
    fun isTimerAvailable(): Boolean
    fun timerEntries(): List<TimerEntry>
    fun getTimerEntry(view: View): TimerEntry?
}
