package camera.capture

/**
 * Represents the audio capture modes.
 *
 * @property shouldCaptureMic Indicates whether the capture of audio should be performed.
 * @property enableEchoCanceler Indicates whether the echo canceler should be enabled.
 */
enum class AudioCaptureMode(val shouldCaptureMic: Boolean, val enableEchoCanceler: Boolean) {
    /**
     * Audio capture is disabled.
     */
    NO_CAPTURE(shouldCaptureMic = false, enableEchoCanceler = false),

    /**
     * Audio capture is enabled without echo canceler.
     */
    CAPTURE(shouldCaptureMic = true, enableEchoCanceler = false),

    /**
     * Audio capture is enabled with echo canceler.
     */
    CAPTURE_WITH_ECHO_CANCELER(shouldCaptureMic = true, enableEchoCanceler = true)
}
