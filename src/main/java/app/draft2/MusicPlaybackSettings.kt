package app.draft2

/**
 * Whether the camera loops the chosen track, given when the camera module is built.
 */
class MusicPlaybackSettings(private val repeat: Boolean) : MusicPlaybackParams {
    override fun isRepeat(): Boolean = repeat
}
