/*
 * Contract for players that keep an audio effect in step with video playback.
 */
package app.player

interface EffectPlayer2 {
    fun stop()
    fun restart()
    fun release()
    fun update(position: Int)
    fun onVideoStarted(position: Long)
    fun seekTo(position: Long)
    fun setVolume(volume: Float)
}
