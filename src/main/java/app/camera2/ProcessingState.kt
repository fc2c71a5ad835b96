package app.camera2

/**
 * Whether the camera is still processing what it recorded; Back is ignored meanwhile.
 */
sealed class ProcessingState {
    object Idle : ProcessingState()
    object InProgress : ProcessingState()
}
