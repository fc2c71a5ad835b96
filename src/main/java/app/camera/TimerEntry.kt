package app.camera

/**
 * Timer length in milliseconds, passed to CameraNavigator.showTimer.
 */
internal data class TimerEntry(val durationMs: Long)
