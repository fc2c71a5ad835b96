package app.timeline2

import android.content.Context
import android.util.Log
import android.util.Range
import ab.i_2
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
import uc.t_2
import utils.TimeConverter
import va.s_2
import va.z1_2
import xb.t0_2

class MusicPlayer(
    private val context: Context,
    private val durationExtractor: MediaDurationProvider
) : MusicTrackPlayer {

    private var player: s_2? = null
    private var positionJob: Job? = null

    private var durationMs: Long = 0L
    private var volume: Float = 0f
    private var trimRange: LongRange = LongRange(0, 0)
    private var fadeEffect: l_2 = l_2.c.a()

    override fun setRepeatMode(progress: Int) {
        player?.let { p ->
            val pos: Long = progress * durationMs / 100
            p.a(pos)
        }
    }

    override fun setFadeEffect(fadeEffect: l_2) {
        this.fadeEffect = fadeEffect
    }

    override fun requestCurrentPositionUpdates(delayMs: Long, tick: (position: Long) -> Unit) {
        // Polls off the main thread but reads position, sets volume and ticks on Main, then waits
        // delayMs; reset stops it by cancelling positionJob.
        positionJob = CoroutineScope(Dispatchers.Default).launch {
            while (positionJob?.isCancelled == false && isActive) {
                player?.let { p ->
                    launch(Dispatchers.Main) {
                        // Keep playback inside the trimmed range, jumping back to its start otherwise
                        val position = if (p.b() < trimRange.last && p.b() >= trimRange.first - 100) {
                            p.b()
                        } else {
                            player?.a(trimRange.first)
                            trimRange.first
                        }
                        // Volume is recomputed every tick from trim range, base volume and fade
                        // effect at the current position.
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
                    delay(delayMs)
                }
            }
        }
    }

    override fun setSpeedRange(range: Range<Float>) {
        // Bounds are converted against durationMs, so prepare must run first; a later prepare
        // resets the trim to the whole track.
        trimRange = LongRange(
            TimeConverter.convert(range.lower, durationMs).roundToLong(),
            TimeConverter.convert(range.upper, durationMs).roundToLong()
        )
    }

    override fun prepare(context: Context, musicEffect: EditorMusicEffect) {
        val dataSourceFactory = t_2.a_2(context)
        val defaultMp3Extractor = i_2().apply {
            h(true)
        }
        val mediaSourceFactory = t0_2.b_2(
            dataSourceFactory,
            defaultMp3Extractor
        )
            .b(z1_2.e(musicEffect.playUri))

        val playerBuilder = s_2.b_2(context)
        player = playerBuilder.i().apply {
            l(mediaSourceFactory)
            c()
        }

        volume = musicEffect.volume
        // A positive source duration wins; otherwise it is read from the file, and a read failure
        // leaves 0, making the trim range 0..0.
        val dur = when {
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
        positionJob?.cancel()
    }

    override fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    override fun pause() {
        player?.u(false)
    }

    override fun release() {
        player?.let { p ->
            p.stop()
            p.k()
            p.release()
        }
        // Cleared after release so later calls on this player become no-ops.
        player = null
    }

    override fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun start() {
        player?.u(true)
    }

    companion object {
        private const val TAG = "EditMusicExoPlayer"
    }

}
