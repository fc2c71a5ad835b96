/*
 * Abstracts a player fed by a Uri. It covers playback control, range, speed and looping settings,
 * and progress reporting, and isPrepared lets callers check readiness.
 */
package app.draft2

import android.net.Uri

interface VideoPlayer {
    fun isPlaying(): Boolean
    fun pause()
    /**
     * Without arguments the player is paused rather than stopped.
     */
    fun reset(stop: Boolean = false)
    fun setSpeed(speed: Float)
    fun setSource(uri: Uri)
    fun setLooping(looping: Boolean)
    fun seekTo(position: Long)
    fun setRange(start: Long, end: Long)
    fun release()
    fun setAutoPlay(repeat: Boolean, position: Long)
    fun setOnProgressListener(progressListener: ((progress: Long) -> Unit)?)
    fun isPrepared(): Boolean
}
