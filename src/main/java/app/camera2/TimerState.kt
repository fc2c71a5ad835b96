/*
 * Models a timer's states as a sealed hierarchy, so a `when` over TimerState can cover every case.
 * Each state except Empty carries RecordingSettings, which defaults to a fresh instance; Running
 * and Scheduled must also be given a TimerEntry.
 */
package app.camera2

import app.camera.TimerEntry

sealed class TimerState {
    class Running(
        val timerEntry: TimerEntry,
        val states: RecordingSettings = RecordingSettings(),
    ) : TimerState()

    class Loading(
        val states: RecordingSettings = RecordingSettings(),
    ) : TimerState()
    class Ready(
        val states: RecordingSettings = RecordingSettings(),
    ) : TimerState()
    class Error(
        val states: RecordingSettings = RecordingSettings(),
    ) : TimerState()

    /**
     * A single shared instance with no settings, so any code that reads states has to handle Empty
     * on its own.
     */
    object Empty : TimerState()

    class Paused(
        val states: RecordingSettings = RecordingSettings()
    ) : TimerState()

    class Idle(
        val states: RecordingSettings = RecordingSettings()
    ) : TimerState()

    class Stopped(
        val states: RecordingSettings = RecordingSettings()
    ) : TimerState()

    class Starting(
        val states: RecordingSettings = RecordingSettings()
    ): TimerState()

    class Scheduled(
        val timerEntry: TimerEntry,
        val states: RecordingSettings = RecordingSettings()
    ): TimerState()
}
