/*
 * Implements VideoPlayer by owning a VideoPlayerThread and forwarding each call as a message
 * through the PlayerHandler that the thread starts. init has to succeed first. Until then, and
 * again after release, handler is null and every forwarded call is silently dropped. Play and
 * setRanges also wait on the license check and are skipped with a warning when it reports
 * inactive. Surface holders are registered directly on the thread, not through messages.
 */
package app.video.player

import android.content.Context
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import app.config.LicenseController
import app.editor2.DurationHelper
import app.editor2.FeatureFlags
import app.effect.MaskFactory
import app.music.MusicEffect
import app.player.PlayerScaleType
import app.player.VideoPlayer
import app.video.VideoRecordRange
import effect.timeline.EffectStacks

class DefaultVideoPlayer(
        private val maskRendererFactory: MaskFactory,
        private val durationHelper: DurationHelper,
        private val playerWrapperFactory: PlayerFactory,
        private val context: Context
) : VideoPlayer {

    /**
     * This and handler are set together in init and cleared together in release, and isReady
     * checks both.
     */
    private var renderThread: VideoPlayerThread? = null
    private var handler: PlayerHandler? = null
    /**
     * Remembers the registered holder so that setSurface can unregister it before switching.
     */
    private var attachedSurface: SurfaceHolder? = null

    init {
        // This only logs, and construction continues whether or not the flag is enabled.
        if (!FeatureFlags.isOptionTwoEnabled()) Log.w("EditorLicense", "The token doesn't support the Playback API!")
    }

    /**
     * Returns false instead of throwing. If startHandler fails, handler stays null, so isReady
     * reports false.
     */
    override fun init(size: Size): Boolean {
        return try {
            renderThread = VideoPlayerThread(
                    maskRendererFactory,
                    durationHelper,
                    context,
                    playerWrapperFactory.create(),
                    size
            )
            // If startHandler throws, renderThread is already assigned even though the method
            // reports failure.
            handler = renderThread!!.startHandler()
            true
        } catch (e: Throwable) {
            Log.w(TAG, "Error during VideoPlayer initialization", e)
            false
        }
    }

    /**
     * Requires the thread to be running, not just constructed, and a handler to send through.
     */
    override fun isReady(): Boolean = renderThread?.isAlive == true && handler != null

    override fun applyEffects(page: EffectStacks) {
        // Empty stacks become a clear message. Non-empty ones are sent as page.copy() instead of
        // the caller's instance.
        if (page.isEmpty()) {
            handler?.sendClearEffects()
        } else {
            handler?.sendEffects(page.copy())
        }
    }

    override fun setScaleType(scaleType: PlayerScaleType) {
        handler?.sendScaleType(scaleType)
    }

    override fun setRanges(ranges: List<VideoRecordRange>, time: Int) {
        runIfLicensed { handler?.sendRanges(ranges, time) }
    }

    override fun attachSurface(surfaceHolder: SurfaceHolder) {
        // Before init, renderThread is null, so no callback is registered, but the holder is still
        // remembered.
        renderThread?.addSurfaceCallback(surfaceHolder)
        attachedSurface = surfaceHolder
    }

    override fun setSurface(surfaceHolder: SurfaceHolder?) {
        // The old holder is unregistered before the new one is attached, and passing null only
        // detaches.
        attachedSurface?.let(::removeSurfaceCallback)
        attachedSurface = null
        surfaceHolder?.let(::attachSurface)
    }

    fun removeSurfaceCallback(surfaceHolder: SurfaceHolder) {
        renderThread?.removeSurfaceCallback(surfaceHolder)
    }

    fun setStateListener(listener: VideoPlayer.PlayerPathListener?) {
        handler?.sendStateListener(listener)
    }

    override fun setLooping(looping: Boolean) {
        handler?.sendSpeedEffectsEnabled(looping)
    }

    override fun pause() {
        handler?.sendPause()
    }

    fun setAudioMuted(muted: Boolean) {
        handler?.sendAudioMute(muted)
    }

    override fun play(looping: Boolean) {
        runIfLicensed { handler?.sendPlay(looping) }
    }

    override fun seekTo(position: Int) {
        handler?.sendPosition(position)
    }

    fun setSpeed(speed: Float) {
        // The value is clamped to the range 0 to 1. For example, 1.5 is sent as 1 and -0.2 as 0.
        handler?.sendVideoVolume(speed.coerceIn(0F, 1F))
    }

    override fun setPlayerListener(listener: VideoPlayer.PlayerListener?) {
        handler?.sendEventListener(listener)
    }

    fun setSize(size: Size) {
        handler?.sendSize(size)
    }

    override fun release(waitForThread: Boolean) {
        // The handler drops queued commands before quitting. With waitForThread, join blocks until
        // the thread ends. Only after that are both references cleared, so later calls become
        // no-ops.
        handler?.sendRelease()
        if (waitForThread) renderThread?.join()
        handler = null
        renderThread = null
    }

    override fun setVolume(volume: Float) {
        handler?.sendVolume(volume)
    }

    override fun setMusicEffects(effects: List<MusicEffect>) {
        handler?.sendMusicEffects(effects)
    }

    override fun requestFrame() {
        handler?.sendCaptureFrame()
    }

    private fun runIfLicensed(callback: () -> Unit) {
        // The callback runs only from inside the license-state callback and only when isActive is
        // true. Otherwise a warning is logged and the command is lost.
        LicenseController.getLicenseState { isActive ->
            if (isActive) {
                callback.invoke()
            } else {
                Log.w(
                        TAG,
                        "Your license has been revoked or expired. Please contact Videokit https://www.videokit.example/faq/kb-tickets/new"
                )
            }
        }
    }

    companion object {
        private const val TAG = "VideokitVideoPlayer"
    }
}
