package app.camera2

import android.util.Size

/**
 * Rotation and size of the camera surface the PiP layouts are built for.
 */
data class SurfaceParams(val rotation: Int, val size: Size)
