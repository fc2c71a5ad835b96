/*
 * Playback control contract; play reports whether playback finished, failed or paused.
 */
package com.fenriro.sdk.ve.media

interface Player {

    fun seekTo(positionUs: Long)

    fun pause()

    fun setVolume(newVolume: Int)

    fun play(): PlaybackState

    fun clear()

    enum class PlaybackState {
        FINISHED,
        FAILED,
        PAUSED
    }
}
