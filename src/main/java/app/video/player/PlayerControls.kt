/*
 * Declares the playback contract: init binds the player to a Decoder and an optional FrameSink,
 * and then the player is driven by play, pause, seek, volume and effect calls. A single Listener
 * receives the player's errors and state changes. Release takes a callback instead of returning a
 * result.
 */
package app.video.player

import android.util.Size
import app.music.MusicEffect
import app.player.PlayerError
import app.playback.PlayerState
import app.video.TimeBundle
import app.video.VideoRecordRange
import effect.timeline.SpeedTimedEffect

interface PlayerControls {
    val isFinished: Boolean
    fun play(looping: Boolean)
    fun setSpeedEffectsEnabled(enabled: Boolean)

    fun setEffects(effects: List<MusicEffect>)
    fun setTimelineEffects(timedEffects: Iterable<SpeedTimedEffect>)

    fun getSegments(videoRanges: List<VideoRecordRange>, seekPosition: TimeBundle?): List<LongRange>

    fun seekTo(position: TimeBundle)
    fun pause()
    fun setVolume(volume: Float)
    fun setSize(targetSize: Size)
    fun init(decoder: Decoder, sink: FrameSink? = null)
    fun rewind()

    fun getPosition(): TimeBundle

    fun release(callback: () -> Unit)
    /**
     * The default body does nothing, so implementers may leave it out.
     */
    fun setScaleRange(width: Int, height: Int) {}
    fun setListener(listener: PlayerControls.Listener)

    interface Listener {
        fun onError(error: PlayerError)
        fun onStateChanged(state: PlayerState)
    }
}
