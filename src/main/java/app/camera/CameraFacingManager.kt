package app.camera

import camera.capture.CameraFacing

/**
 * Keeps the lens the camera last used.
 */
interface CameraFacingManager {
    fun getFacing(): CameraFacing
    fun setFacing(facing: CameraFacing)
}
