/*
 * Read by the camera screen to decide which controls to show and how long recordings may run.
 * Durations and the minimum are in milliseconds; setMaxDuration lets the chosen length change at
 * runtime, and getCameraSettings gives the capture size mode.
 */
package app.camera

import camera.capture.SizeMode

/**
 * What the host lets the camera screen do, and its recording durations in milliseconds.
 */
interface CameraConfig {
    fun getDurations(): List<Long>
    fun getMaxDuration(): Long
    fun setMaxDuration(durationMs: Long)
    fun getMaxTotalDuration(): Long
    fun getMinRecordingDuration(): Long
    fun isBeautyEnabled(): Boolean
    fun isCloseEnabled(): Boolean
    fun isEditEnabled(): Boolean
    fun isEffectsEnabled(): Boolean
    fun isFlashlightEnabled(): Boolean
    fun isGalleryEnabled(): Boolean
    fun isMasksEnabled(): Boolean
    fun isMusicEnabled(): Boolean
    fun isMusicSpeedSynced(): Boolean
    fun isMuteMicEnabled(): Boolean
    fun isSpeedEnabled(): Boolean
    fun isSwitchCameraEnabled(): Boolean
    fun supportsDoubleTapFacingSwitch(): Boolean
    fun supportsMultiRecords(): Boolean
    fun supportsMaxDurationSwitcher(): Boolean
    fun getBeautyEffectName(): String?
    fun getCameraSettings(): SizeMode
}
