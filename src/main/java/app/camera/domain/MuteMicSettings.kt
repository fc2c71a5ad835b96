package app.camera.domain

/**
 * Fixed microphone defaults, given when the camera module is built.
 */
class MuteMicSettings(
    private val mutedByDefault: Boolean,
    private val mutedInPip: Boolean,
    private val mutedWithTrack: Boolean,
) : MuteMicConfig {
    override fun isMutedByDefault(): Boolean = mutedByDefault
    override fun isMutedInPip(): Boolean = mutedInPip
    override fun isMutedWithTrack(): Boolean = mutedWithTrack
}
