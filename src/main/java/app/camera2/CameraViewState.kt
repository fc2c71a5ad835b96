package app.camera2

/**
 * What the camera overlay shows: the plain controls, or one of the pickers the control buttons
 * open.
 */
sealed class CameraViewState {
    class Idle : CameraViewState()
    class Normal : CameraViewState()
    class ColorEffects : CameraViewState()
    class Masks : CameraViewState()
    class Timer : CameraViewState()
    class Pip : CameraViewState()
    object Speed : CameraViewState()
}
