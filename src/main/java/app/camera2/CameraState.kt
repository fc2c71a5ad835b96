/*
 * Three recording states with no payload, told apart only by type.
 */
package app.camera2

sealed class CameraState {
    object Idle : CameraState()
    object Recording : CameraState()
    object Paused : CameraState()
}
