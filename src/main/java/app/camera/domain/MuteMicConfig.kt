package app.camera.domain

/**
 * Whether the microphone starts muted: by default, in PiP mode, or with a music track.
 */
interface MuteMicConfig {
    fun isMutedByDefault(): Boolean
    fun isMutedInPip(): Boolean
    fun isMutedWithTrack(): Boolean
}
