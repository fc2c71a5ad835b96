package app.ui

/**
 * A host that asks the user for the camera permissions.
 */
interface CameraPermissionRequestHandler {
    fun requestCameraPermissions()
}
