package app.camera2

import android.view.View

/**
 * Control visibility for recording. Most fields are booleans, but recordModesVisibility,
 * progressVisibility and timelineVisibility hold View visibility constants and default to View.GONE.
 */
class RecordingSettings(
    val recordButtonVisible: Boolean = false,
    val galleryVisible: Boolean = false,
    val musicVisible: Boolean = false,
    val muteMicVisible: Boolean = false,
    val pipLayoutsVisible: Boolean = false,
    val recordModesVisibility: Int = View.GONE,
    val closeVisible: Boolean = false,
    val timerVisible: Boolean = false,
    val switchCameraVisible: Boolean = false,
    val flashlightVisible: Boolean = false,
    val progressVisibility: Int = View.GONE,
    val masksVisible: Boolean = false,
    val effectsVisible: Boolean = false,
    val speedVisible: Boolean = false,
    val deleteVisible: Boolean = false,
    val beautyVisible: Boolean = false,
    val nextVisible: Boolean = false,
    val timelineVisibility: Int = View.GONE,
)
