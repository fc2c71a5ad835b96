/*
 * Runs a dedicated handler thread that owns an EGL context and draws decoded video frames through
 * an effect renderer onto a window surface, or keeps a small offscreen surface current when no
 * window surface exists. preRunInit builds the EGL core, offscreen surface, mask session and
 * effect renderer, then hooks the player controls so that decoder submissions and player state
 * changes call renderFrame. SurfaceHolder events are forwarded to the handler, and surface
 * destruction blocks the caller on a latch until the GL surface is released. Effects, output size
 * and scale type live in fields shared by renderFrame, updateViewport and the renderer. release
 * clears listeners and lets the player release before shutdown, which ends in postRunClear.
 */
package app.video.player

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import app.cache.EffectCache
import app.cache.EffectLoader
import app.watermark.EffectSettings
import app.editor2.DurationHelper
import app.editor2.FeatureFlags
import app.editor2.applyWatermark
import app.effect.EffectRenderer
import app.effect.MaskFactory
import app.effect.MaskRenderer
import app.effect.ResultCallback
import app.gl.EglCore
import app.gl.EglSurface
import app.gl.FrameBuffer
import app.gl.GlUtils
import app.gl.SurfaceRendererSurfaceView
import app.gl.Viewport
import app.media.Releasable
import app.music.MusicEffect
import app.player.PlayerError
import app.player.PlayerScaleType
import app.playback.PlayerState
import app.player.VideoPlayer

import app.render.RenderMode
import app.thread.HandlerThreadBase
import app.video.TimeBundle
import app.video.VideoRecordRange
import com.fenriro.sdk.core.effects.h_2
import effect.timeline.EffectStacks
import effect.timeline.SpeedTimedEffect
import effect.timeline.VisualTimedEffect
import effects.EffectItem
import effects.EffectRegistry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import app.ui2.EffectSorter
import app.ui2.TimeUtils

/**
 * drawSize is both the initial output size and the size of the viewport instance that is reused
 * for every on-screen draw.
 */
internal class VideoPlayerThread(
    private val maskFactory: MaskFactory,
    private val durationHelper: DurationHelper,
    private val context: Context,
    private val playerWrapper: PlayerControls,
    drawSize: Size
) : HandlerThreadBase<PlayerHandler>("VideoPlayerThread"), Releasable {

    /**
     * Receives the file results that the effect renderer reports through fileCallback.
     */
    private var stateListener: VideoPlayer.PlayerPathListener? = null

    /**
     * Null whenever there is no valid window surface; renderFrame then draws nothing.
     */
    private var surfaceRenderer: SurfaceRendererSurfaceView? = null
    private var eglCore: EglCore? = null
    private var offscreenSurface: EglSurface? = null
    private var maskSource: MaskRenderer? = null
    private var effectRenderer: EffectRenderer? = null
    /**
     * Stay zero until the first surfaceChanged, so any viewport fitted before that uses a
     * zero-sized surface.
     */
    private var surfaceWidth: Int = 0
    private var surfaceHeight: Int = 0

    private var playerListener: VideoPlayer.PlayerListener? = null
    /**
     * Holds the latest decoder request; nothing is drawn until the first submit arrives.
     */
    private var currentSource: Decoder.Request? = null

    private var outputSize = drawSize
    /**
     * This instance is passed to Viewport.fitInside and fitByHeight and is never reassigned, so
     * listeners receive the same object each time.
     */
    private val viewport = Viewport(drawSize)

    private var scaleType: PlayerScaleType = PlayerScaleType.FIT_SCREEN_HEIGHT
    /**
     * These list instances are refilled in place by EffectSorter.replaceContents, so the
     * references handed to playerWrapper and EffectRenderer.create stay in use.
     */
    private val speedEffects = mutableListOf<SpeedTimedEffect>()
    private val overlayEffects = mutableListOf<VisualTimedEffect>()
    private val soundEffects = mutableListOf<VisualTimedEffect>()

    /**
     * Used by applyEffects as allow-lists: an effect is kept only if its drawable class matches
     * one of these entries.
     */
    private val videoEffectFilters: List<EffectItem<h_2>> = EffectRegistry.getEnabledEffects(context)
    private val speedEffectFilters: List<EffectItem<h_2>> =
        EffectRegistry.getSpeedEffects(context)

    private val playerCallback = object : PlayerControls.Listener {
        override fun onError(error: PlayerError) {
            playerListener?.onError(error)
        }

        override fun onStateChanged(state: PlayerState) {
            playerListener?.onPlayerStateChanged(state)
            // When playback finishes, draws and presents once more with position sync, so the
            // final position is reported and the last frame shown.
            if (state == PlayerState.FINISHED) {
                renderFrame(renderOnly = false, swapBuffer = true, vp = viewport, syncPosition = true)
            }
        }
    }

    private val sourceCallback = object : Decoder {
        override fun submit(request: Decoder.Request?) {
            // Each submission replaces the current source and is drawn at once to the default
            // framebuffer, then presented and its position reported.
            currentSource = request
            renderFrame(0, false, true, viewport, true)
        }

        override fun start() {}
    }

    /**
     * Routes effect-renderer failures through playerCallback, so they reach playerListener as
     * PlayerError.EffectFailed.
     */
    private val errorHandler = EffectRenderer.ErrorHandler { id ->
        playerCallback.onError(
            PlayerError.EffectFailed(id, "Error while create effect renderer"),
        )
    }

    private val fileCallback = object : ResultCallback {
        override fun onSuccess(path: String) {
            stateListener?.onSuccess(path)
        }

        override fun onFailure(path: String) {
            stateListener?.onFailure(path)
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            handler.sendDimensions(width, height)
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            handler.sendSurface(holder.surface)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            val waitBarrier = CountDownLatch(1)
            // Waits only when the barrier was actually posted; otherwise nothing would count the
            // latch down and the caller would block forever.
            if (handler.sendBarrier(waitBarrier)) {
                // Blocks until the loop processes the control signal and releases it.
                waitBarrier.await()
            }
        }
    }

    /**
     * Picks a fitting rule from the output aspect ratio, which is computed in doubles. A 1080x1920
     * output gives exactly 0.5625, which is not above 9/16, so it is fitted by height unless the
     * scale type is CENTER_INSIDE; 1920x1080 gives about 1.78 and is fitted inside.
     */
    private fun updateViewport() {
        val ar = outputSize.width.toDouble() / outputSize.height
        if (scaleType == PlayerScaleType.CENTER_INSIDE || ar > (9.0 / 16)) {
            Viewport.fitInside(viewport, surfaceWidth, surfaceHeight, outputSize.width, outputSize.height)
        } else {
            Viewport.fitByHeight(viewport, surfaceWidth, surfaceHeight, outputSize.width, outputSize.height)
        }
        playerListener?.onViewportChanged(viewport)
    }

    /**
     * Reads the player position and turns it into a total position in milliseconds, then passes it
     * to the player together with the composition position. Returns null when the player reports
     * no position, which makes renderFrame skip the frame.
     */
    private fun updatePosition(notify: Boolean): TimeBundle? {
        val bundle = playerWrapper.getPosition() ?: return null
        val millisPosition = durationHelper.getTotalPosition(bundle.window, bundle.time)
        playerWrapper.setScaleRange(durationHelper.getCompositionPosition(bundle), millisPosition)
        if (notify) {
            playerListener?.onPlaybackPosition(millisPosition)
        }

        return bundle
    }

    /**
     * framebuffer 0 is the default target, which is the current EGL surface; a non-zero id draws
     * into an offscreen framebuffer. A window surface, a source and a player position are all
     * required, even when drawing into an offscreen framebuffer.
     */
    private fun renderFrame(
        framebuffer: Int = 0,
        renderOnly: Boolean,
        swapBuffer: Boolean,
        vp: Viewport,
        syncPosition: Boolean = false,
    ) {
        val surfaceRenderer = surfaceRenderer ?: return
        val source = currentSource ?: return
        val bundle = updatePosition(syncPosition) ?: return
        // The composition position comes from the bundle in integer milliseconds and is converted
        // for the renderer, which takes a float time.
        val compPos = TimeUtils.intMillisToSeconds(durationHelper.getCompositionPosition(bundle)).toFloat()
        when (source) {
            is Decoder.Request.TextureRequest -> {
                effectRenderer?.drawTexture(
                    compPos,
                    source.tex,
                    bundle,
                    vp,
                    source.params,
                    framebuffer,
                    renderOnly
                )
            }
            is Decoder.Request.BufferRequest -> {
                effectRenderer?.drawBuffer(
                    compPos,
                    source.params,
                    source.textures,
                    source.data,
                    bundle,
                    vp,
                    framebuffer,
                    renderOnly
                )
            }
        }
        // The frame is stamped with the current monotonic time just before presenting.
        if (swapBuffer) {
            surfaceRenderer.setPresentationTime(System.nanoTime())
            surfaceRenderer.swapBuffers()
        }
    }


    /**
     * Drawables of type 1 must match videoEffectFilters, those of type 3 must match
     * speedEffectFilters, and all other types pass. The filtered stacks then feed the player, the
     * renderer and the three cached lists.
     */
    private fun applyEffects(effects: EffectStacks) {
        val filteredEffects = effects.filter { timedEffect ->
            when (timedEffect.drawable.type) {
                1 -> videoEffectFilters.any {
                    timedEffect.drawable::class.java == it.clazz
                }
                3 -> speedEffectFilters.any {
                    timedEffect.drawable::class.java == it.clazz
                }
                else -> true
            }
        }.let {
            // With the flag on, the filtered stacks are used unchanged; otherwise applyWatermark
            // runs with a new EffectCache built on each call.
            if (FeatureFlags.isOptionTwoEnabled()) {
                it
            } else {
                it.applyWatermark(EffectCache(EffectLoader(context)), EffectSettings.Default)
            }
        }
        EffectSorter.replaceContents(speedEffects, filteredEffects.speedStack)
        EffectSorter.replaceContents(overlayEffects, filteredEffects.visualStack)
        EffectSorter.replaceContents(soundEffects, filteredEffects.autocutStack)

        // The renderer receives the visual and autocut stacks; the speed stack goes only to the
        // player.
        effectRenderer?.setEffects(
            effects = filteredEffects.visualStack,
            audioEffects = filteredEffects.autocutStack
        )
        playerWrapper.setTimelineEffects(speedEffects)

        // Update UI
        renderFrame(0, false, true, viewport)
    }


    fun setPlayerListener(listener: VideoPlayer.PlayerListener?) {
        this.playerListener = listener
    }

    fun handleSurfaceCreated(surface: Surface) {
        Log.d("VideoPlayerThread", "Custom handleSurfaceCreated")
        surfaceRenderer?.release()
        // An invalid surface leaves no window renderer, and the offscreen surface is made current
        // instead, so the context always has a current surface.
        val rend = if (!surface.isValid) null else SurfaceRendererSurfaceView(eglCore, surface, false)
        surfaceRenderer = rend
        (rend ?: offscreenSurface)?.makeCurrent()
    }

    /**
     * The order matters: the renderer is told first, then the window surface is released and the
     * offscreen surface made current. Only then is the latch counted down, which frees the thread
     * blocked in surfaceDestroyed.
     */
    fun handleSurfaceDestroyed(waitBarrier: CountDownLatch) {
        Log.d("VideoPlayerThread", "Custom handleSurfaceDestroyed. Release surface = $surfaceRenderer")
        effectRenderer?.onSurfaceDestroyed()
        surfaceRenderer?.let {
            it.release()
            surfaceRenderer = null
        }
        offscreenSurface?.makeCurrent()
        waitBarrier.countDown()
    }

    fun handleSurfaceChanged(width: Int, height: Int) {
        Log.d("VideoPlayerThread", "Custom handleSurfaceChanged. New width:$width height:$height")
        surfaceWidth = width
        surfaceHeight = height
        updateViewport()

        // Draws and presents two frames in a row, each re-reading and reporting the player
        // position.
        for (x in 0..1) renderFrame(0, false, true, viewport, true)
    }

    /**
     * Renders at full output size into a temporary framebuffer, without presenting, and reads it
     * back as RGBA at 4 bytes per pixel. For example, 720x1280 needs a 3,686,400-byte buffer. The
     * buffer is rewound before copying so the bitmap is filled from offset zero.
     */
    fun captureFrame() {
        val width = outputSize.width
        val height = outputSize.height
        val frameBuffer = FrameBuffer.create(width, height, useDepthRenderer = false)
        val captureVp = Viewport(0, 0, width, height)
        renderFrame(frameBuffer.getId(), true, false, captureVp)
        val pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
        frameBuffer.release()
        pixelBuffer.rewind()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(pixelBuffer)
        playerListener?.onFrame(bitmap)
    }

    fun updateTimeRanges(ranges: List<VideoRecordRange>, seekPosition: Int) {
        durationHelper.setRanges(ranges)

        // A seekPosition of -1 means no position bundle is passed when the segments are computed.
        val positionBundle = if (seekPosition != -1) {
            durationHelper.getTimeBundleFromTotalPosition(seekPosition)
        } else {
            null
        }

        val segments: List<LongRange> = playerWrapper.getSegments(ranges, positionBundle)
        playerListener?.onDurationsChanged(segments)
    }


    /**
     * Order matters: the offscreen 32x32 surface makes the context current before any GL call or
     * window surface exists. The mask session and effect renderer are then created at the output
     * size, and only after that is the player wired to the callbacks.
     */
    override fun preRunInit() {
        Log.d("VideoPlayerThread", "preRunInit, optimal video size = $outputSize")
        eglCore = EglCore(null, 2)

        // Offscreen surface to make the context current.
        offscreenSurface = EglSurface(eglCore!!, 32, 32).also { surf ->
            surf.makeCurrent()

            GLES20.glDisable(GLES20.GL_CULL_FACE)
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
            GlUtils.initDefaults()
        }
        GlUtils.checkGlError("prepareGl")

        val mask = maskFactory.createSession(outputSize.width, outputSize.height, RenderMode.SYNCHRONOUS).also {
            maskSource = it
        }
        // The effect lists are passed as null here; effects arrive later through setEffects.
        effectRenderer = EffectRenderer.create(
            requireNotNull(mask),
            durationHelper,
            null,
            null,
            outputSize.width,
            outputSize.height,
            shouldAddWatermark = true,
        ).apply {
            setErrorHandler(errorHandler)
            setResultCallback(fileCallback)
        }

        // init runs before setListener and setSize, so sourceCallback is registered first.
        playerWrapper.init(sourceCallback)
        playerWrapper.setListener(playerCallback)
        playerWrapper.setSize(outputSize)
    }

    /**
     * Releases the objects used to perform GL rendering.
     */
    override fun postRunClear() {
        // Surfaces, the mask and the renderer are released while the EGL core still exists. The
        // core then detaches its context and is released last, before completeRelease.
        Log.d("VideoPlayerThread", "postRunClear")
        GlUtils.checkGlError("releaseGl start")
        surfaceRenderer?.let {
            it.release()
            surfaceRenderer = null
        }
        offscreenSurface?.let {
            it.release()
            offscreenSurface = null
        }
        maskSource?.let {
            it.release()
            maskSource = null
        }
        effectRenderer?.let {
            it.release()
            effectRenderer = null
        }
        eglCore?.let { core ->
            core.makeNothingCurrent()
            core.release()
            eglCore = null
        }
        completeRelease()
    }

    /**
     * Listeners are dropped before the player releases, and shutdown runs only in the player's
     * release callback.
     */
    override fun release() {
        Log.d("VideoPlayerThread", "Release")
        stateListener = null
        playerListener = null
        // Listeners are cleared first so no callback fires during shutdown. Shutdown itself waits
        // until the player is released.
        playerWrapper.release { shutdown() }
    }

    fun removeSurfaceCallback(holder: SurfaceHolder) {
        holder.removeCallback(surfaceCallback)
    }

    /**
     * Loads the native library when this class is initialized, before any instance is used.
     */
    private companion object {
        init {
            System.loadLibrary("native-ve-sdk")
        }
    }

    /**
     * Runs the normal effect path with empty stacks, so the cached lists are emptied and a frame
     * is redrawn. Unless the flag is on, the watermark step still runs on the empty stacks.
     */
    fun clearEffects() {
        applyEffects(EffectStacks())
    }

    override fun createRenderer() = PlayerHandler(
        playerThread = this,
    )

    fun setEffectsEnabled(enabled: Boolean) {
        effectRenderer?.setEffectsEnabled(enabled)
    }

    fun setSpeedEffectsEnabled(enabled: Boolean) {
        playerWrapper.setSpeedEffectsEnabled(enabled)
    }

    fun pausePlayback() {
        playerWrapper.pause()
    }

    fun startPlayback(looping: Boolean) {
        // A zero total duration makes this a no-op; a finished player is rewound before play.
        if (durationHelper.getTotalDuration() == 0) {
            return
        }
        if (playerWrapper.isFinished) {
            playerWrapper.rewind()
        }
        playerWrapper.play(looping)
    }

    fun setScaleType(scaleType: PlayerScaleType) {
        this.scaleType = scaleType
        updateViewport()
    }

    fun seekTo(position: Int) {
        // The total position in milliseconds is mapped to a time bundle before seeking.
        val bundle = durationHelper.getTimeBundleFromTotalPosition(position)
        playerWrapper.seekTo(bundle)
    }

    fun setEffects(newEffects: EffectStacks) {
        applyEffects(newEffects)
    }

    fun setVolume(volume: Float) {
        effectRenderer?.setVolume(volume)
    }

    fun setStateListener(listener: VideoPlayer.PlayerPathListener?) {
        stateListener = listener
    }

    fun setMusicEffects(effects: List<MusicEffect>) {
        playerWrapper.setEffects(effects)
    }

    /**
     * An unchanged size is a no-op. Otherwise the old renderer is released and the mask resized to
     * the smaller side, for example 1080 for 1080x1920. A new renderer is then built with the
     * current overlay and sound lists so the effects carry over. requireNotNull throws if
     * preRunInit has not yet created the mask.
     */
    fun setDrawSize(size: Size) {
        if (outputSize == size) {
            return
        }

        outputSize = size

        effectRenderer?.release()

        val mask = requireNotNull(maskSource)
        mask.updateSize(minOf(outputSize.width, outputSize.height))

        effectRenderer = EffectRenderer.create(
            mask,
            durationHelper,
            overlayEffects,
            soundEffects,
            outputSize.width,
            outputSize.height,
            shouldAddWatermark = true,
        ).apply {
            setErrorHandler(errorHandler)
            setResultCallback(fileCallback)
        }

        // The player size, the viewport and a fresh frame are updated only after the new renderer
        // exists, since renderFrame draws through it.
        playerWrapper.setSize(outputSize)

        updateViewport()
        renderFrame(0, false, true, viewport)
    }

    fun setVideoVolume(volume: Float) {
        playerWrapper.setVolume(volume)
    }

    fun addSurfaceCallback(holder: SurfaceHolder) {
        holder.addCallback(surfaceCallback)
    }
}
