/*
 * Keeps the player and the effect players on one timeline. getSegments loads the ranges and
 * returns their spans laid end to end. play starts a 40 ms tick that moves the effect players to
 * the total timeline position and applies the speed effect covering it; pause stops both.
 * ExoPlayer callbacks update the state and the video size. Each new frame is latched into the
 * texture and sent to the decoder with the current range's draw parameters. release tears
 * everything down in order and deletes the texture, so it needs the GL context current.
 */
package app.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import app.editor2.DurationHelper
import app.gl.GlUtils
import app.media2.VideoDrawParams
import app.music.MusicEffect
import app.playback.PlayerState
import app.video.TimeBundle
import app.video.VideoRecordRange
import app.video.player.Decoder
import app.video.player.FrameSink
import app.video.player.PlayerControls
import com.fenriro.sdk.ve.media.DecodeParams
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import effect.timeline.SpeedTimedEffect

/**
 * PlayerControls on ExoPlayer: the ranges play as one clipped playlist, one window each, decoded
 * into an external texture that is handed to the decoder listener frame by frame, with the music
 * effects in an [EffectPlayerGroup]. It lives on the thread that calls [init], which must have a
 * looper and a current GL context.
 */
class VideoExoPlayerWrapper(
    private val context: Context,
    private val durationHelper: DurationHelper,
) : PlayerControls {
    /**
     * Null before init and after release; playback calls return early while it is null.
     */
    private var player: ExoPlayer? = null
    private var handler: Handler? = null
    private var listener: PlayerControls.Listener? = null
    private var decoder: Decoder? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    /**
     * GL name of the external texture; 0 means none, so release skips the deletion.
     */
    private var texture = 0

    private val effectPlayers = EffectPlayerGroup(context)
    private var ranges: List<VideoRecordRange> = emptyList()
    private var speedEffects: List<SpeedTimedEffect> = emptyList()
    private var useSpeedEffects = true
    /**
     * Output size handed to DecodeParams; setSize replaces it.
     */
    private var size = Size(720, 1280)
    /**
     * UNKNOWN until ExoPlayer reports the first video size.
     */
    private var videoSize = VideoSize.UNKNOWN
    private var state = PlayerState.IDLE

    override val isFinished: Boolean
        get() = state == PlayerState.FINISHED

    /**
     * Runs on the looper given to the builder in init, that is, the init thread.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = updateState()

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updateState()

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            this@VideoExoPlayerWrapper.videoSize = videoSize
        }

        override fun onPlayerError(error: PlaybackException) {
            // Keeps the ExoPlayer exception as the cause of the Playback error.
            listener?.onError(PlayerError.Playback(error.toErrorInfo(), cause = error))
        }
    }

    /**
     * Reposts itself while playWhenReady is set. pause removes it, and after release the null
     * player ends the next run.
     */
    private val tick = object : Runnable {
        override fun run() {
            val player = player ?: return
            val position = getPosition()
            // Effect players run on the whole-timeline clock, so the window index and in-window
            // time are converted to a total position.
            effectPlayers.updateAll(durationHelper.getTotalPosition(position.window, position.time))
            applyPlaybackSpeed(position)
            if (player.playWhenReady) handler?.postDelayed(this, TICK_MS)
        }
    }

    /**
     * The texture, SurfaceTexture and Surface are made before the player is built, so the player
     * renders into the surface from the start.
     */
    override fun init(decoder: Decoder, sink: FrameSink?) {
        this.decoder = decoder
        val looper = requireNotNull(Looper.myLooper()) { "init needs a thread with a looper" }
        val handler = Handler(looper).also { handler = it }
        texture = GlUtils.createExternalTexture()
        val surfaceTexture = SurfaceTexture(texture).also { surfaceTexture = it }
        // Frame callbacks are posted to this thread's handler, so updateTexImage runs where the GL
        // context is current.
        surfaceTexture.setOnFrameAvailableListener({ onFrame(it) }, handler)
        surface = Surface(surfaceTexture)
        player = ExoPlayer.Builder(context).setLooper(looper).build().apply {
            addListener(playerListener)
            setVideoSurface(surface)
        }
        decoder.start()
    }

    private fun onFrame(texture: SurfaceTexture) {
        // Drops frames that arrive after release.
        if (player == null) return
        // Latches the newest frame into the external texture before the decoder reads it.
        texture.updateTexImage()
        decoder?.submit(Decoder.Request.TextureRequest(this.texture, decodeParams()))
    }

    private fun decodeParams(): DecodeParams {
        // With no player, or an index past the list, getOrNull gives null and the default draw
        // params apply.
        val range = ranges.getOrNull(player?.currentMediaItemIndex ?: 0)
        return DecodeParams(
            videoSize.width,
            videoSize.height,
            8,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            range?.drawParams ?: VideoDrawParams.default,
            size
        ).apply { setRotation(videoSize.unappliedRotationDegrees) }
    }

    private fun updateState() {
        val player = player ?: return
        // STATE_READY with playWhenReady off (paused) maps to IDLE, as STATE_IDLE does. The
        // listener is called on every recomputation, even when the state is unchanged.
        state = when (player.playbackState) {
            Player.STATE_BUFFERING -> PlayerState.LOADING
            Player.STATE_ENDED -> PlayerState.FINISHED
            Player.STATE_READY -> if (player.playWhenReady) PlayerState.PLAYING else PlayerState.IDLE
            else -> PlayerState.IDLE
        }
        listener?.onStateChanged(state)
    }

    override fun play(looping: Boolean) {
        val player = player ?: return
        // When already playing, the repeat mode and the effect start are left as they are.
        if (player.playWhenReady) return
        player.repeatMode = if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        player.playWhenReady = true
        val position = getPosition()
        // Starts the effect players at the video's current total position so they begin in step.
        effectPlayers.onVideoStarted(durationHelper.getTotalPosition(position.window, position.time).toLong())
        // Removing before posting keeps a single tick loop even after repeated play calls.
        handler?.removeCallbacks(tick)
        handler?.post(tick)
    }

    override fun setSpeedEffectsEnabled(enabled: Boolean) {
        useSpeedEffects = enabled
        applyPlaybackSpeed(getPosition())
    }

    override fun setEffects(effects: List<MusicEffect>) {
        effectPlayers.setEffects(effects)
    }

    override fun setTimelineEffects(timedEffects: Iterable<SpeedTimedEffect>) {
        speedEffects = timedEffects.toList()
        applyPlaybackSpeed(getPosition())
    }

    private fun applyPlaybackSpeed(position: TimeBundle) {
        // The last covering effect in the list wins. For example, a 2x effect and then a 0.5x
        // effect that both cover the position give 0.5x. With speed effects disabled, or none
        // covering, the speed is 1.
        val speed = if (useSpeedEffects) speedEffects.lastOrNull { it.covers(position) }?.speed ?: 1F else 1F
        val player = player ?: return
        // Sets the parameters only on a change, so ticks do not re-apply the same speed.
        if (player.playbackParameters.speed != speed) player.playbackParameters = PlaybackParameters(speed)
    }

    override fun getSegments(videoRanges: List<VideoRecordRange>, seekPosition: TimeBundle?): List<LongRange> {
        val player = player
        // Reloads only when the key list differs; otherwise it only seeks, if asked. Without a
        // player nothing loads, and the stored ranges are measured.
        if (player != null && videoRanges.map { it.key() } != ranges.map { it.key() }) {
            ranges = videoRanges.map { it.copy() }
            val items = ranges.map {
                MediaItem.Builder()
                    .setUri(it.sourceUri)
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(it.playFromMs)
                            .setEndPositionMs(it.playToMs)
                            .build()
                    )
                    .build()
            }
            val start = seekPosition ?: TimeBundle(0, 0)
            // Clamps the start window to the playlist. For example, window 5 with 3 items starts
            // at item 2, and an empty list starts at 0.
            player.setMediaItems(items, start.window.coerceIn(0, maxOf(items.lastIndex, 0)), start.time.toLong())
            player.prepare()
        } else if (seekPosition != null) {
            seekTo(seekPosition)
        }
        // Lays the ranges end to end in playlist time. For example, clips of 0–3000 and 1000–2500
        // ms give 0..3000 and 3000..4500.
        var offset = 0L
        return ranges.map {
            val length = it.playToMs - it.playFromMs
            LongRange(offset, offset + length).also { offset += length }
        }
    }

    /**
     * Range identity used to decide whether the playlist must be rebuilt.
     */
    private fun VideoRecordRange.key() = listOf(mediaId, sourceUri, playFromMs, playToMs)

    override fun seekTo(position: TimeBundle) {
        val player = player ?: return
        // With no ranges loaded there are no media items to seek in.
        if (ranges.isEmpty()) return
        player.seekTo(position.window, position.time.toLong())
        // Moves the effect players to the same total position as the video.
        effectPlayers.seekAll(durationHelper.getTotalPosition(position.window, position.time).toLong())
    }

    override fun pause() {
        val player = player ?: return
        // When already paused, the tick and the effects are left alone.
        if (!player.playWhenReady) return
        player.playWhenReady = false
        handler?.removeCallbacks(tick)
        effectPlayers.stopAll()
    }

    override fun setVolume(volume: Float) {
        player?.volume = volume
    }

    override fun setSize(targetSize: Size) {
        size = targetSize
    }

    override fun rewind() {
        seekTo(TimeBundle(0, 0))
    }

    override fun getPosition(): TimeBundle {
        val player = player ?: return TimeBundle(0, 0)
        // The time is within the current window, in ms, narrowed to Int.
        return TimeBundle(player.currentMediaItemIndex, player.currentPosition.toInt())
    }

    override fun release(callback: () -> Unit) {
        // Pausing first removes the tick and stops the effect players before they are released;
        // the callback runs synchronously at the end.
        pause()
        effectPlayers.releaseAll()
        player?.release()
        player = null
        surface?.release()
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        texture = 0
        callback()
    }

    override fun setListener(listener: PlayerControls.Listener) {
        this.listener = listener
    }

    private companion object {
        /**
         * About 25 effect and speed updates per second.
         */
        const val TICK_MS = 40L
    }
}
