package app.camera

/**
 * Told when playback starts, moves on and stops.
 */
interface PlaybackListener {
    fun update()
    fun start()
    fun stop()
}
