package app.camera

import android.content.Context

/**
 * The context the camera module was started with, kept as one shared single.
 */
class CameraContextHolder(val context: Context)
