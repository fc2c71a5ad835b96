package app.camera

/**
 * Whether the camera's settings are locked; a new state starts unlocked.
 */
class CameraState {
    @Volatile
    var locked: Boolean = false

    fun isLocked(): Boolean = locked
}
