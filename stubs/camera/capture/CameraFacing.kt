// Stand-in for the camera SDK's lens facing.
package camera.capture

enum class CameraFacing {
    FRONT, BACK;

    fun opposite(): CameraFacing = if (this == FRONT) BACK else FRONT
}
