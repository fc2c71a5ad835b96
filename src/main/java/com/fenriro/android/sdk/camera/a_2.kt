package com.fenriro.android.sdk.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import app.effects2.EffectActivationListener
import app.effects2.EffectPlayerHolder
import app.effects2.HardwareClass
import app.params.TextOnMaskInfo
import camera.capture.AudioCaptureMode
import camera.capture.CameraFacing
import camera.capture.CameraListener
import camera.capture.ColorEffectSource
import camera.capture.RecordedVideoInfo
import camera.capture.SdkManager
import camera.capture.SizeMode
import com.fenriro.sdk.core.effects.b_2
import com.fenriro.sdk.core.params.FullImageDataParams
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import pip.PictureInPictureSourceParams
import pip.PipProvider
import pip.params.PiPParamsComposition

/**
 * The camera SDK's manager. onStart, or the preview's surface being created, builds the pipeline:
 * the RenderThread (its EGL context, the effect player drawing into the SurfaceView's surface, the
 * recorder) with its CameraThread, which opens the camera through Camera2; onStop, or the surface's
 * end, shuts it down and so releases the camera. The settings
 * it is given are kept and handed to each new pipeline. Camera events come back through
 * [CameraCallbacks] and the render loop's [ColorEffectSource]; both reach the app's listener on
 * the main thread.
 */
class a_2 private constructor(
    private val context: Context,
    private val effectPlayerHolder: EffectPlayerHolder,
    private val pipProvider: PipProvider
) : SdkManager() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: CameraListener? = null
    private var surfaceView: SurfaceView? = null
    private var hardwareClass: HardwareClass? = null
    private var videoSize = Size(720, 1280)
    private var facing = CameraFacing.BACK
    private var flashlight = false
    private var pipVideo = PictureInPictureSourceParams.DEFAULT
    private var pipVolume = 1f
    private var pipLayout = PiPParamsComposition.DEFAULT
    private var sizeMode = SizeMode.getDefault()
    private var effectPath: String? = null
    private var effectIntensity = 1f
    @Volatile private var renderThread: RenderThread? = null
    @Volatile private var renderHandler: RenderThreadHandler? = null

    /** True from the camera's start (its session configured) until the camera is opened again or shut down. */
    private var cameraOpen = false

    private val player get() = effectPlayerHolder.player
    private val camera: CameraCommands? get() = renderThread?.renderController

    /** The preview's surface: the camera runs while it is there (the screen hides it on pause). */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            if (renderThread == null) startPipeline() else renderHandler?.surfaceCreated()
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            renderHandler?.surfaceChanged(width, height)
        }
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            renderHandler?.surfaceDestroyed()
            shutDown()
        }
    }

    /** The render loop's events (it calls them on its own threads), handed to the listener. */
    private val renderEvents = object : ColorEffectSource {
        override fun onCountdownSecondsChanged(value: Int) = post { it.onCountdownSecondsChanged(value) }
        override fun onCountdownValueChanged(value: Int) = post { it.onCountdownValueChanged(value) }
        override fun onCameraClosed() = post { it.onCameraClosed() }
        override fun onPreviewSizeChanged(width: Int, height: Int) = post { it.onPreviewSizeChanged(width, height) }
        override fun onRecordingStatusChanged(recording: Boolean) = post { it.onRecordingStatusChanged(recording) }
        override fun onRecordingProgress(progressMs: Int) = post { it.onRecordingProgress(progressMs) }
        // A recorder that could not start leaves the render thread's recording pending: it is ended.
        override fun onRecordingError(error: Throwable) {
            renderHandler?.stopRecording()
            post { it.onRecordingError(error) }
        }
        override fun onVideoRecorded(info: RecordedVideoInfo) = post { it.onVideoRecorded(info) }
        override fun onPhotoTaken(picture: Bitmap) = post { it.onPhotoTaken(picture) }
        override fun onPhotoTaken(photo: ByteBuffer, width: Int, height: Int) = post { it.onPhotoTaken(photo, width, height) }
        override fun onErrorMessage(errorMessage: String) = post { it.onErrorMessage(errorMessage) }
        override fun onDebugMessage(debugMessage: String) = post { it.onDebugMessage(debugMessage) }
        override fun onRenderFps(fps: Float) = post { it.onRenderFps(fps) }
        override fun onCameraFps(fps: Float) = post { it.onCameraFps(fps) }
        override fun onCaptureInfo(iso: Int, exposureTime: Long) = post { it.onCaptureInfo(iso, exposureTime) }
        override fun onEffectStateChanged(active: Boolean) = post { it.onEffectStateChanged(active) }
        // A GL texture of the render thread: only that thread could use it, so it goes on at once.
        override fun onFrameRendered(texture: Int, size: Size, timestamp: Long, matrix: FloatArray) {
            listener?.onFrameRendered(texture, size, timestamp, matrix)
        }
    }

    /**
     * The camera's and the render loop's events through CallbackHandler, which holds them weakly:
     * the manager keeps them.
     */
    private val callbacks = object : CameraCallbacks {
        override fun onStarted() { cameraOpen = true }
        override fun onPreviewStarted() { cameraOpen = true }
        override fun onFileSaved(videoPath: String) = Unit
        override fun onError(throwable: Throwable) = renderEvents.onRecordingError(throwable)
        override fun onProgress(delta: Int) = renderEvents.onRecordingProgress(delta)
        override fun onRecordingChanged(started: Boolean) = renderEvents.onRecordingStatusChanged(started)
        // The camera streams its frames to the effect player; no still image comes from it.
        override fun onImageData(params: FullImageDataParams) = Unit
        override fun onFrameCaptured(data: Bitmap) = renderEvents.onPhotoTaken(data)
        // The camera's failures (it cannot be opened, its session cannot be configured).
        override fun onInfo(info: String) {
            cameraOpen = false
            renderEvents.onErrorMessage(info)
        }
        // The render thread calls this when a recorder is attached: the recording has begun.
        override fun onTorchChanged(enabled: Boolean) = renderEvents.onRecordingStatusChanged(enabled)
        override fun onSizeChanged(width: Int, height: Int) = renderEvents.onPreviewSizeChanged(width, height)
        override fun onFrameData(data: ByteBuffer) = Unit
    }

    private fun post(event: (CameraListener) -> Unit) {
        mainHandler.post { listener?.let(event) }
    }

    private fun cameraIndex() = if (facing == CameraFacing.FRONT) 1 else 0

    private fun startPipeline() {
        val surface = surfaceView?.holder?.surface
        val thread = RenderThread(
            context, surface, player, callbacks, renderEvents, videoSize, hardwareClass, null, sizeMode, pipProvider
        )
        thread.setColorEffectPath(effectPath)
        thread.setEffectIntensity(effectIntensity)
        // EGL or the GL set-up failing on the render thread ends it: the listener hears of it.
        thread.setUncaughtExceptionHandler { _, error ->
            mainHandler.post { if (renderThread === thread) shutDown() }
            renderEvents.onRecordingError(error)
        }
        renderThread = thread
        val handler = thread.startAndGetHandler()
        renderHandler = handler
        // The PiP player exists once the thread is prepared.
        thread.setFrameListener(pipLayout)
        thread.addAudioTrack(pipVideo)
        thread.setAudioVolume(pipVolume)
        if (surface != null && surface.isValid) {
            handler.surfaceCreated()
            surfaceView?.holder?.surfaceFrame?.let { handler.surfaceChanged(it.width(), it.height()) }
        }
        camera?.setSettings(sizeMode)
        camera?.openCamera(null, cameraIndex(), true)
        if (flashlight) camera?.setFlash(true)
    }

    private fun shutDown() {
        cameraOpen = false
        renderHandler?.shutdown()
        renderHandler = null
        renderThread = null
    }

    override fun setSurface(surfaceView: SurfaceView) {
        this.surfaceView?.holder?.removeCallback(surfaceCallback)
        this.surfaceView = surfaceView
        surfaceView.holder.addCallback(surfaceCallback)
    }

    override fun setHardwareClass(hardwareClass: HardwareClass) { this.hardwareClass = hardwareClass }
    override fun setVideoSize(size: Size) { videoSize = size }
    override fun setListener(listener: CameraListener) { this.listener = listener }

    override fun setFacing(facing: CameraFacing) {
        if (this.facing == facing) return
        this.facing = facing
        if (renderThread != null) {
            cameraOpen = false
            camera?.openCamera(null, cameraIndex(), true)
        }
    }

    override fun setFlashlight(enabled: Boolean) {
        flashlight = enabled
        camera?.setFlash(enabled)
    }

    override fun setZoom(x: Float, y: Float, width: Int, height: Int, useWholeScreen: Boolean) {
        camera?.setFocusArea(x, y, width, height, useWholeScreen)
    }

    override fun setZoomLevel(level: Int) { camera?.setZoom(level) }

    override fun setPipVideo(params: PictureInPictureSourceParams) {
        pipVideo = params
        renderThread?.addAudioTrack(params)
    }

    override fun setPipVolume(volume: Float) {
        pipVolume = volume
        renderThread?.setAudioVolume(volume)
    }

    override fun setPipLayout(layout: PiPParamsComposition) {
        pipLayout = layout
        renderThread?.setFrameListener(layout)
    }

    override fun setCameraSettings(sizeMode: SizeMode) {
        this.sizeMode = sizeMode
        camera?.setSettings(sizeMode)
    }

    // The PiP video goes on from the length of the clips already recorded.
    override fun setRecordedDuration(durationMs: Long) {
        renderHandler?.updateTimestamp(TimeUnit.MILLISECONDS.toNanos(durationMs))
    }

    override fun onStart() {
        if (renderThread == null) startPipeline()
    }

    override fun onStop() = shutDown()

    // A new pipeline renders from its start; this pauses and resumes the one running.
    override fun setPreviewActive(active: Boolean) {
        renderHandler?.setRendering(active)
    }

    override fun startRecording(dir: File, fileName: String, mode: AudioCaptureMode, speed: Float, useHevcIfPossible: Boolean) {
        val handler = renderHandler
        if (handler == null || !cameraOpen) {
            renderEvents.onRecordingError(IllegalStateException(NO_CAMERA))
            return
        }
        handler.startRecording(File(dir, fileName).path, mode, speed, useHevcIfPossible)
    }

    override fun stopRecording() {
        renderHandler?.stopRecording()
    }

    override fun takePhoto() {
        val handler = renderHandler
        if (handler == null || !cameraOpen) {
            renderEvents.onErrorMessage(NO_CAMERA)
            return
        }
        handler.captureFrame()
    }

    override fun requireMask() = Unit

    override fun getTouchHandler(): TouchHandler = object : TouchHandler {
        override fun getOnTouchListener(): View.OnTouchListener = player.getTouchListener()
    }

    override fun release() {
        shutDown()
        surfaceView?.holder?.removeCallback(surfaceCallback)
        surfaceView = null
        listener?.onCameraClosed()
        listener = null
    }

    override fun applyEffect(uri: String, listener: EffectActivationListener) = player.loadEffectAsync(uri, listener)

    override fun setEffectPath(path: String?) {
        effectPath = path
        renderThread?.setColorEffectPath(path)
    }

    override fun clearEffect() = player.setEffect(null)
    override fun resumeEffects() = player.playbackPlay()
    override fun isPlayerReady(): Boolean = renderThread != null
    override fun canApply(uri: Uri): Boolean = uri.path?.let { File(it).exists() } == true
    override fun sendEffectText(uri: Uri, text: String, index: Int) = player.setTextOnMask(TextOnMaskInfo(text, index))

    override fun setEffectIntensity(intensity: Float) {
        effectIntensity = intensity
        renderThread?.setEffectIntensity(intensity)
    }

    override fun getEffectsManager(): EffectsManager = object : EffectsManager {
        override fun remove(actionData: String) = player.unloadEffect(actionData)
        override fun getEffectInfo(effectPath: String): b_2 = player.loadEffect(effectPath) ?: b_2(effectPath)
    }

    companion object {
        private const val NO_CAMERA = "The camera is not open"

        @JvmStatic
        fun J(context: Context, effectPlayerHolder: EffectPlayerHolder, pipProvider: PipProvider) =
            a_2(context, effectPlayerHolder, pipProvider)
    }
}
