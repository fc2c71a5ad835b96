package app.draft2

/**
 * How the camera plays the chosen music track while recording.
 */
interface MusicPlaybackParams {
    fun isRepeat(): Boolean
}
