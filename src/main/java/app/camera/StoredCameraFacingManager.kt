package app.camera

import android.content.Context
import camera.capture.CameraFacing

/**
 * Keeps the last lens in shared preferences, so the camera reopens on it; the front lens first.
 */
class StoredCameraFacingManager(context: Context) : CameraFacingManager {

    private val preferences = context.getSharedPreferences("camera_facing", Context.MODE_PRIVATE)

    override fun getFacing(): CameraFacing =
        preferences.getString("facing", null)?.let { CameraFacing.valueOf(it) } ?: CameraFacing.FRONT

    override fun setFacing(facing: CameraFacing) {
        preferences.edit().putString("facing", facing.name).apply()
    }
}
