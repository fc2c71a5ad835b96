package app.camera2

import android.view.View

/**
 * Control visibility for recording. Most fields are booleans, but recordingModeState,
 * timelineRecorderState and closeState hold View visibility constants and default to View.GONE.
 */
class RecordingSettings(
    val recordBtnState: Boolean = false,
    val speedState: Boolean = false,
    val musicState: Boolean = false,
    val microphoneState: Boolean = false,
    val pipState: Boolean = false,
    val recordingModeState: Int = View.GONE,
    val debugInfoState: Boolean = false,
    val timerState: Boolean = false,
    val cameraSwitchState: Boolean = false,
    val flashlightState: Boolean = false,
    val timelineRecorderState: Int = View.GONE,
    val beautyState: Boolean = false,
    val masksState: Boolean = false,
    val colorsState: Boolean = false,
    val deleteLastState: Boolean = false,
    val galleryState: Boolean = false,
    val nextState: Boolean = false,
    val closeState: Int = View.GONE,
    val remainingTimeState: Boolean = false,
)
