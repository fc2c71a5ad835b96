package app.camera

/**
 * Settings the host gives the camera: the longest recording, in milliseconds.
 */
data class GarneRexArgs(val maxRecordingDurationMs: Long)
