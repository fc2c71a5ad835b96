package app.player

import android.content.Context
import android.util.Log

import ab.i_2

import uc.t_2

import va.f3_2
import va.s_2
import va.u3_2
import va.z1_2

import xb.t0_2

class SingleMusicEffectPlayer(
    context: Context,
    private var effect: MusicEffect
) : EffectPlayer2 {
    private val uuid = effect.uuid
    private val player: s_2 = s_2.b_2(context).i()
    private var videoStarted = false
    private var reachedEnd = false

    /**
     * Created on first use, which happens during init. NONE mode means it is not guarded for
     * concurrent access.
     */
    private val extractorFactoryProvider =
        lazy(LazyThreadSafetyMode.NONE) {
            val dataSourceFactory: t_2.a_2 = t_2.a_2(context)
            val extractorsOptions = i_2().apply { h(true) }
            t0_2.b_2(dataSourceFactory, extractorsOptions)
        }

    private val extractorFactory: t0_2.b_2 get() = extractorFactoryProvider.value

    /**
     * Stops before loading the new source. It ends paused at startOnSourceMs with volume for
     * timeline 0 and reachedEnd cleared.
     */
    private fun setupPlayer(effect: MusicEffect) {
        val playSource = extractorFactory.b(z1_2.e(effect.playUri))
        player.stop()
        player.l(playSource)
        player.c()
        player.F(2)
        player.w(u3_2.c)
        player.setVolume(
            AudioEffectUtils.getVolume(effect, 0)
        )

        player.a(effect.startOnSourceMs)
        player.u(false)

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
        player.u(false)
    }

    /**
     * Rewinds and clears reachedEnd but keeps videoStarted, so the next update can start playback
     * again.
     */
    override fun restart() {
        Log.d("SingleMusicEffectPlayer", "restart")
        player.u(false)
        reachedEnd = false
        player.a(effect.startOnSourceMs)
    }

    override fun update(position: Int) {
        // Ignored until onVideoStarted, after stop(), or once the end has been reached.
        if (!videoStarted || reachedEnd) {
            return
        }

        if (!player.isPlaying && position >= effect.startOnTimelineMs) {
            player.u(true)
        }
        // Past startOnTimelineMs + effectDurationMs playback pauses, and reachedEnd stays latched
        // until restart or onVideoStarted.
        if (player.isPlaying && position >= effect.startOnTimelineMs + effect.effectDurationMs) {
            player.u(false)
            reachedEnd = true
        }
        player.setVolume(
            AudioEffectUtils.getVolume(effect, position)
        )
    }

    override fun onVideoStarted(position: Long) {
        Log.d("SingleMusicEffectPlayer", "videoHasStarted at $position")
        videoStarted = true
        val range = AudioEffectUtils.getRange(effect)
        when {
            // Before the range nothing plays now; update starts it once the timeline reaches
            // startOnTimelineMs.
            position < range.n() -> {
                reachedEnd = false
            }

            position in range.n()..range.s() -> {
                reachedEnd = false

                // Map the timeline position onto the source at normal speed
                val deltaMs: Long = position - effect.startOnTimelineMs
                // Example: startOnTimelineMs 1000, effectDurationMs 2000, position 2000 gives
                // percent 0.5. With startOnSourceMs 500 and a normal-speed duration of 2000, the
                // seek is 1500.
                val percent = deltaMs.toDouble() / effect.effectDurationMs.toDouble()
                val newPosition = effect.startOnSourceMs + (percent * effect.normalSpeedEffectDurationMs).toLong()
                player.a(newPosition)
                player.setVolume(
                    AudioEffectUtils.getVolume(effect, position.toInt())
                )
                player.u(true)
            }

            position > range.s() -> {
                reachedEnd = true
            }
        }
    }

    override fun seekTo(position: Long) {
        Log.d("SingleMusicEffectPlayer", "seekTo $position")
        val range = AudioEffectUtils.getRange(effect)
        when (position) {
            in range.n()..range.s() -> {
                // Map the timeline position onto the source at normal speed
                val deltaMs: Long = position - effect.startOnTimelineMs
                val percent = deltaMs.toDouble() / effect.effectDurationMs.toDouble()
                val newPosition = effect.startOnSourceMs + (percent * effect.normalSpeedEffectDurationMs).toLong()
                player.a(newPosition)
                player.setVolume(
                    AudioEffectUtils.getVolume(effect, position.toInt())
                )
            }
        }
        // Always left paused; outside the range the source position is not moved. Playback resumes
        // via update or onVideoStarted.
        player.u(false)
    }

    override fun setVolume(volume: Float) {
        player.d(f3_2(volume))
    }

    companion object {
        private const val TAG = "SingleMusicEffectPlayer"
    }
}
