/*
 * Plays one music track with ExoPlayer for the editor, keeping playback inside a trim range and
 * recomputing volume on each poll. prepare builds the player and sets the duration and a
 * full-length trim range, so setSpeedRange and setRepeatMode only give useful results after it.
 * requestCurrentPositionUpdates runs a loop that clamps the position, applies volume from the base
 * volume, fade effect and trim range, and reports the position. reset stops that loop, and release
 * frees the player while the loop keeps running idle.
 */
package app.timeline2

import android.content.Context
import android.util.Log
import android.util.Range
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import audio.AudioEffectUtils
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.media.MediaDurationProvider
import music.editor.MusicTrackPlayer
import java.io.IOException
import kotlin.math.roundToLong
import com.google.android.exoplayer2.upstream.DefaultDataSource
import utils.TimeConverter
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource

class MusicPlayer(
    private val context: Context,
    private val durationExtractor: MediaDurationProvider
) : MusicTrackPlayer {

    private var player: ExoPlayer? = null
    private var positionJob: Job? = null

    /**
     * Stays 0 until prepare; setRepeatMode and setSpeedRange scale their positions against it.
     */
    private var durationMs: Long = 0L
    private var volume: Float = 0f
    /**
     * Milliseconds; prepare resets it to the whole track, replacing any range set earlier.
     */
    private var trimRange: LongRange = LongRange(0, 0)
    private var fadeEffect: l_2 = l_2.c.a()

    override fun setRepeatMode(progress: Int) {
        player?.let { p ->
            val pos: Long = progress * durationMs / 100
            p.seekTo(pos)
        }
    }

    override fun setFadeEffect(fadeEffect: l_2?) {
        // null falls back to the same default the field starts with.
        this.fadeEffect = fadeEffect ?: l_2.c.a()
    }

    override fun requestCurrentPositionUpdates(delayMs: Long, tick: (position: Long) -> Unit) {
        // Polls off the main thread but reads position, sets volume and ticks on Main, then waits
        // delayMs; reset stops it by cancelling positionJob (the loop may start before it is assigned).
        positionJob = CoroutineScope(Dispatchers.Default).launch {
            while (isActive) {
                // Each tick launches a child coroutine on Main, so cancelling positionJob also
                // cancels ticks that have not run yet.
                player?.let { p ->
                    launch(Dispatchers.Main) {
                        // Keep playback inside the trimmed range, jumping back to its start otherwise
                        val position = if (p.currentPosition < trimRange.last && p.currentPosition >= trimRange.first - 100) {
                            // With trimRange 1000..5000, position 950 is kept because of the 100
                            // ms slack below the start, but 900 or 5000 seeks to 1000.
                            p.currentPosition
                        } else {
                            // For a track of duration 0 the range is 0..0, so every tick lands
                            // here and seeks to 0.
                            player?.seekTo(trimRange.first)
                            trimRange.first
                        }
                        // The base volume from setVolume reaches the player only here, shaped by
                        // fade and trim range once per tick.
                        player?.setVolume(
                            AudioEffectUtils.computeVolume(
                                trimRange,
                                volume,
                                fadeEffect,
                                position.toInt()
                            )
                        )
                        tick.invoke(position)
                    }
                }
                // Also without a player (released, or not yet prepared), so the loop does not spin.
                delay(delayMs)
            }
        }
    }

    override fun setSpeedRange(range: Range<Float>?) {
        range ?: return
        // Each bound is converted against durationMs and rounded to whole milliseconds. Before
        // prepare durationMs is 0, and prepare overwrites this range anyway.
        trimRange = LongRange(
            TimeConverter.convert(range.lower, durationMs).roundToLong(),
            TimeConverter.convert(range.upper, durationMs).roundToLong()
        )
    }

    override fun prepare(context: Context, musicEffect: EditorMusicEffect?) {
        // A null effect leaves the previous player and state untouched.
        musicEffect ?: return
        val dataSourceFactory = DefaultDataSource.Factory(context)
        val defaultMp3Extractor = DefaultExtractorsFactory().apply {
            // Constant-bitrate seeking lets ExoPlayer seek in files without a seek index, such as
            // CBR MP3, by estimating byte offsets.
            setConstantBitrateSeekingEnabled(true)
        }
        val mediaSourceFactory = ProgressiveMediaSource.Factory(
            dataSourceFactory,
            defaultMp3Extractor
        )
            .createMediaSource(MediaItem.fromUri(musicEffect.playUri))

        val playerBuilder = ExoPlayer.Builder(context)
        player = playerBuilder.build().apply {
            setMediaSource(mediaSourceFactory)
            prepare()
        }

        volume = musicEffect.volume
        val dur = when {
            // A positive duration from the effect wins. Otherwise the duration is read from the
            // file, and a read failure gives 0.
            musicEffect.sourceDurationMs > 0 -> musicEffect.sourceDurationMs
            else -> {
                val extractedDurationMs = try {
                    durationExtractor.getDurationMs(context, musicEffect.playUri)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "DurationExtractor exception: ${e.message}")
                    0L
                } catch (e: IOException) {
                    Log.w(TAG, "DurationExtractor exception: ${e.message}")
                    0L
                }
                extractedDurationMs
            }
        }

        durationMs = dur
        trimRange = LongRange(0, dur)
    }

    override fun reset() {
        // Only stops position polling; the player keeps its media and play state.
        positionJob?.cancel()
    }

    override fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    override fun pause() {
        player?.setPlayWhenReady(false)
    }

    override fun release() {
        player?.let { p ->
            p.stop()
            p.clearMediaItems()
            p.release()
        }
        // Nulling the player turns later calls and ticks into no-ops until prepare runs again.
        player = null
    }

    override fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun start() {
        player?.setPlayWhenReady(true)
    }

    companion object {
        private const val TAG = "EditMusicExoPlayer"
    }

}
