/*
 * Answers CameraConfig from an EditorConfig: most switches are fixed to true, and only effects,
 * gallery and music follow the config. The maximum starts at the config's value and setMaxDuration
 * can change it, while getDurations and getMaxTotalDuration keep reporting the config value.
 */
package app.camera

import app.json.EditorConfig
import camera.capture.SizeMode

/**
 * The camera screen's settings taken from the host's EditorConfig: one recording duration (its
 * maximum), its minimum, and every control the config does not switch off.
 */
class EditorCameraConfig(private val editorConfig: EditorConfig) : CameraConfig {

    /**
     * Mutable copy of the config maximum; only getMaxDuration reads it, so a change here leaves
     * the offered list and the total cap as they were.
     */
    private var maxDuration = editorConfig.maxDurationMs

    override fun getDurations(): List<Long> = listOf(editorConfig.maxDurationMs)
    override fun getMaxDuration(): Long = maxDuration
    override fun setMaxDuration(durationMs: Long) {
        maxDuration = durationMs
    }
    override fun getMaxTotalDuration(): Long = editorConfig.maxDurationMs
    override fun getMinRecordingDuration(): Long = editorConfig.minDurationMs
    override fun isBeautyEnabled(): Boolean = true
    override fun isCloseEnabled(): Boolean = true
    override fun isEditEnabled(): Boolean = true
    override fun isEffectsEnabled(): Boolean = editorConfig.supportsColorEffects
    override fun isFlashlightEnabled(): Boolean = true
    /**
     * The gallery is offered if either video or image import is supported.
     */
    override fun isGalleryEnabled(): Boolean = editorConfig.supportsVideoImport() || editorConfig.supportsImageImport()
    override fun isMasksEnabled(): Boolean = true
    override fun isMusicEnabled(): Boolean = editorConfig.supportsMusicMixer
    override fun isMusicSpeedSynced(): Boolean = true
    override fun isMuteMicEnabled(): Boolean = true
    override fun isSpeedEnabled(): Boolean = true
    override fun isSwitchCameraEnabled(): Boolean = true
    override fun supportsDoubleTapFacingSwitch(): Boolean = true
    override fun supportsMultiRecords(): Boolean = true
    /**
     * getDurations always returns a single entry here, so this is always false and no switcher is
     * offered.
     */
    override fun supportsMaxDurationSwitcher(): Boolean = getDurations().size > 1
    override fun getBeautyEffectName(): String? = null
    override fun getCameraSettings(): SizeMode = SizeMode.getDefault()
}
