/*
 * Lifecycle contract: init with an output size, give it a surface, load ranges and effects, then
 * drive playback. Every listener callback has an empty default, so a listener overrides only what
 * it needs. The listener hears state, per-range durations, position, viewport, errors and captured
 * frames.
 */
package app.player

import android.graphics.Bitmap
import android.util.Size
import android.view.SurfaceHolder
import app.gl.Viewport
import app.music.MusicEffect
import app.playback.PlayerState
import app.video.VideoRecordRange
import effect.timeline.EffectStacks

/**
 * Plays the recorded ranges with their effects onto a surface. Positions are in milliseconds.
 */
interface VideoPlayer {
    /**
     * Reports through its Boolean result whether setup succeeded.
     */
    fun init(size: Size): Boolean
    fun isReady(): Boolean
    fun setPlayerListener(listener: PlayerListener?)
    fun attachSurface(surfaceHolder: SurfaceHolder)
    fun setSurface(surfaceHolder: SurfaceHolder?)
    fun setScaleType(scaleType: PlayerScaleType)
    fun setLooping(looping: Boolean)
    /**
     * Replaces the ranges and starts from the given time in ms.
     */
    fun setRanges(ranges: List<VideoRecordRange>, time: Int)
    fun applyEffects(page: EffectStacks)
    fun setMusicEffects(effects: List<MusicEffect>)
    fun setVolume(volume: Float)
    /**
     * Looping defaults to off.
     */
    fun play(looping: Boolean = false)
    fun pause()
    fun seekTo(position: Int)
    fun requestFrame()
    /**
     * By default it does not wait for any player thread to finish.
     */
    fun release(waitForThread: Boolean = false)

    interface PlayerListener {
        fun onPlayerStateChanged(newState: PlayerState) {}
        // One LongRange per range, in ms.
        fun onDurationsChanged(durations: List<LongRange>) {}
        fun onPlaybackPosition(position: Int) {}
        fun onViewportChanged(viewport: Viewport) {}
        fun onError(error: PlayerError) {}
        fun onFrame(bmp: Bitmap) {}
    }

    /** Told where a captured frame was written, or that writing it failed. */
    interface PlayerPathListener {
        fun onSuccess(path: String)
        fun onFailure(path: String)
    }
}
