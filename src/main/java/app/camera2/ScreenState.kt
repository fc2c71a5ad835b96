package app.camera2

import app.camera.TimerEntry

/**
 * Screen states of the camera, each with the control settings it shows; the timer states also
 * carry their timer entry.
 */
sealed class ScreenState(val states: RecordingSettings) {
    class Idle(states: RecordingSettings = RecordingSettings()) : ScreenState(states)
    class Preview(states: RecordingSettings = RecordingSettings()) : ScreenState(states)
    class Processing(states: RecordingSettings = RecordingSettings()) : ScreenState(states)
    class VideoRecording(states: RecordingSettings = RecordingSettings()) : ScreenState(states)
    class VideoTimer(val timerEntry: TimerEntry, states: RecordingSettings = RecordingSettings()) : ScreenState(states)
    class PhotoCapture(states: RecordingSettings = RecordingSettings()) : ScreenState(states)
    class PhotoTimer(val timerEntry: TimerEntry, states: RecordingSettings = RecordingSettings()) : ScreenState(states)
}
