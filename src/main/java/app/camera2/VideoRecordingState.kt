package app.camera2

/**
 * Where a video recording is: idle, counting down, preparing, recording or stopping.
 */
sealed class VideoRecordingState {
    object Idle : VideoRecordingState()
    object Timer : VideoRecordingState()
    object Preparing : VideoRecordingState()
    object Recording : VideoRecordingState()
    object Stopping : VideoRecordingState()
}
