package app.camera2

import app.camera.TimerEntry

/**
 * Screen states of the camera, each with the control settings it shows; the timer states also
 * carry their timer entry.
 */
sealed class ScreenState {
    class Idle(val states: RecordingSettings = RecordingSettings()) : ScreenState()
    class Preview(val states: RecordingSettings = RecordingSettings()) : ScreenState()
    class Processing(val states: RecordingSettings = RecordingSettings()) : ScreenState()
    class VideoRecording(val states: RecordingSettings = RecordingSettings()) : ScreenState()
    class VideoTimer(val timerEntry: TimerEntry, val states: RecordingSettings = RecordingSettings()) : ScreenState()
    class PhotoCapture(val states: RecordingSettings = RecordingSettings()) : ScreenState()
    class PhotoTimer(val timerEntry: TimerEntry, val states: RecordingSettings = RecordingSettings()) : ScreenState()
}
