/*
 * Plays one music effect on its own ExoPlayer, in step with a video timeline. Construction leaves
 * the player paused at the effect's source start. onVideoStarted and seekTo map a timeline
 * position onto the source. update receives the current timeline position, starts playback at the
 * effect's start and pauses it at the effect's end. The videoStarted and reachedEnd flags carry
 * state between those calls.
 */
package app.player

import app.music.MusicEffect
import audio.AudioEffectUtils
import android.content.Context
import android.util.Log

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory

import com.google.android.exoplayer2.upstream.DefaultDataSource

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SeekParameters

import com.google.android.exoplayer2.source.ProgressiveMediaSource

class SingleMusicEffectPlayer(
    context: Context,
    private var effect: MusicEffect
) : EffectPlayer2 {
    private val uuid = effect.uuid
    private val player: ExoPlayer = ExoPlayer.Builder(context).build()
    private var videoStarted = false
    private var reachedEnd = false

    /**
     * Built on first use inside init, with no synchronization. Constant-bitrate seeking lets exact
     * seeks work in files that have no seek index.
     */
    private val extractorFactoryProvider =
        lazy(LazyThreadSafetyMode.NONE) {
            val dataSourceFactory: DefaultDataSource.Factory = DefaultDataSource.Factory(context)
            val extractorsOptions = DefaultExtractorsFactory().apply { setConstantBitrateSeekingEnabled(true) }
            ProgressiveMediaSource.Factory(dataSourceFactory, extractorsOptions)
        }

    private val extractorFactory: ProgressiveMediaSource.Factory get() = extractorFactoryProvider.value

    private fun setupPlayer(effect: MusicEffect) {
        val playSource = extractorFactory.createMediaSource(MediaItem.fromUri(effect.playUri))
        player.stop()
        player.setMediaSource(playSource)
        player.prepare()
        player.setRepeatMode(2)
        player.setSeekParameters(SeekParameters.EXACT)
        // The volume starts at the value for timeline position 0, and update and seek compute it
        // again later.
        player.setVolume(
            AudioEffectUtils.getVolume(effect, 0)
        )

        player.seekTo(effect.startOnSourceMs)
        player.setPlayWhenReady(false)

        reachedEnd = false
    }

    init {
        setupPlayer(effect)
    }

    override fun release() {
        Log.d("SingleMusicEffectPlayer", "release()")
        player.release()
    }

    override fun stop() {
        Log.d("SingleMusicEffectPlayer", "stop")
        videoStarted = false
        player.setPlayWhenReady(false)
    }

    override fun restart() {
        Log.d("SingleMusicEffectPlayer", "restart")
        player.setPlayWhenReady(false)
        reachedEnd = false
        player.seekTo(effect.startOnSourceMs)
    }

    override fun update(position: Int) {
        // Nothing plays until onVideoStarted has been called. Once the end is reached, only
        // restart or onVideoStarted clear the flag; seekTo leaves it set.
        if (!videoStarted || reachedEnd) {
            return
        }

        // With startOnTimelineMs 2000 and effectDurationMs 3000, playback begins at the first
        // update at or past 2000 and stops at the first one at or past 5000.
        if (!player.isPlaying && position >= effect.startOnTimelineMs) {
            player.setPlayWhenReady(true)
        }
        if (player.isPlaying && position >= effect.startOnTimelineMs + effect.effectDurationMs) {
            player.setPlayWhenReady(false)
            reachedEnd = true
        }
        // This runs on every accepted update, so it overrides any value passed to setVolume.
        player.setVolume(
            AudioEffectUtils.getVolume(effect, position)
        )
    }

    override fun onVideoStarted(position: Long) {
        Log.d("SingleMusicEffectPlayer", "videoHasStarted at $position")
        videoStarted = true
        val range = AudioEffectUtils.getRange(effect)
        when {
            // Before the effect starts, the player stays paused at its cued position, and update
            // starts it later.
            position < range.first -> {
                reachedEnd = false
            }

            position in range.first..range.last -> {
                reachedEnd = false

                // Map the timeline position onto the source at normal speed
                val deltaMs: Long = position - effect.startOnTimelineMs
                // With startOnTimelineMs 2000, effectDurationMs 4000, normalSpeedEffectDurationMs
                // 2000 and startOnSourceMs 500, position 3000 gives delta 1000, percent 0.25 and
                // source position 1000.
                val percent = deltaMs.toDouble() / effect.effectDurationMs.toDouble()
                val newPosition = effect.startOnSourceMs + (percent * effect.normalSpeedEffectDurationMs).toLong()
                player.seekTo(newPosition)
                player.setVolume(
                    AudioEffectUtils.getVolume(effect, position.toInt())
                )
                player.setPlayWhenReady(true)
            }

            // Marks the effect as finished so that update never starts it.
            position > range.last -> {
                reachedEnd = true
            }
        }
    }

    /**
     * Positions outside the effect's range leave the source position as it is, and every call ends
     * paused. The flags are not touched, so update resumes playback only while videoStarted is
     * still set.
     */
    override fun seekTo(position: Long) {
        Log.d("SingleMusicEffectPlayer", "seekTo $position")
        val range = AudioEffectUtils.getRange(effect)
        when (position) {
            in range.first..range.last -> {
                // Map the timeline position onto the source at normal speed
                val deltaMs: Long = position - effect.startOnTimelineMs
                val percent = deltaMs.toDouble() / effect.effectDurationMs.toDouble()
                val newPosition = effect.startOnSourceMs + (percent * effect.normalSpeedEffectDurationMs).toLong()
                player.seekTo(newPosition)
                player.setVolume(
                    AudioEffectUtils.getVolume(effect, position.toInt())
                )
            }
        }
        player.setPlayWhenReady(false)
    }

    override fun setVolume(volume: Float) {
        player.setVolume(volume)
    }

    companion object {
        private const val TAG = "SingleMusicEffectPlayer"
    }
}
