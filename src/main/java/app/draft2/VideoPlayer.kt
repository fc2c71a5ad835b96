package app.draft2

import android.net.Uri

interface VideoPlayer {
    fun isPlaying(): Boolean
    fun pause()
    /**
     * Looping stays off when reset is called without arguments.
     */
    fun reset(looping: Boolean = false)
    fun setSpeed(speed: Float)
    fun setSource(uri: Uri)
    fun setLooping(looping: Boolean)
    fun seekTo(position: Long)
    fun setRange(start: Long, end: Long)
    fun release()
    fun setAutoPlay(isAutoPlay: Boolean, loopingFrom: Long)
    /**
     * Passing null clears the progress listener.
     */
    fun setOnProgressListener(progressListener: ((progress: Long) -> Unit)?)
    fun isPrepared(): Boolean
}
