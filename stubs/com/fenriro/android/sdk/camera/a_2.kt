// Stand-in for the camera SDK's manager and its factory J. There is no camera device behind it:
// the preview stays empty, and recording and photos report that no camera is there. AR effects go
// to the effect player of the holder.
package com.fenriro.android.sdk.camera

import android.content.Context
import android.net.Uri
import android.util.Size
import android.view.SurfaceView
import android.view.View
import app.effects2.EffectActivationListener
import app.effects2.EffectPlayerHolder
import app.effects2.HardwareClass
import app.params.TextOnMaskInfo
import camera.capture.AudioCaptureMode
import camera.capture.CameraFacing
import camera.capture.CameraListener
import camera.capture.SdkManager
import camera.capture.SizeMode
import com.fenriro.sdk.core.effects.b_2
import java.io.File
import pip.PictureInPictureSourceParams
import pip.PipProvider
import pip.params.PiPParamsComposition

class a_2 private constructor(
    private val context: Context,
    private val effectPlayerHolder: EffectPlayerHolder,
    private val pipProvider: PipProvider
) : SdkManager() {
    private var listener: CameraListener? = null
    private var surfaceView: SurfaceView? = null
    private var hardwareClass: HardwareClass? = null
    private var videoSize: Size? = null
    private var facing = CameraFacing.BACK
    private var flashlight = false
    private var zoomLevel = 0
    private var pipVideo = PictureInPictureSourceParams.DEFAULT
    private var pipVolume = 1f
    private var pipLayout = PiPParamsComposition.DEFAULT
    private var sizeMode = SizeMode.getDefault()
    private var recordedDurationMs = 0L
    private var started = false
    private var previewActive = false
    private var effectPath: String? = null
    private var effectIntensity = 1f

    private val player get() = effectPlayerHolder.player

    override fun setSurface(surfaceView: SurfaceView) { this.surfaceView = surfaceView }
    override fun setHardwareClass(hardwareClass: HardwareClass) { this.hardwareClass = hardwareClass }
    override fun setVideoSize(size: Size) { videoSize = size }
    override fun setListener(listener: CameraListener) { this.listener = listener }
    override fun setFacing(facing: CameraFacing) { this.facing = facing }
    override fun setFlashlight(enabled: Boolean) { flashlight = enabled }
    override fun setZoom(x: Float, y: Float, width: Int, height: Int, useWholeScreen: Boolean) = Unit
    override fun setZoomLevel(level: Int) { zoomLevel = level }
    override fun setPipVideo(params: PictureInPictureSourceParams) { pipVideo = params }
    override fun setPipVolume(volume: Float) { pipVolume = volume }
    override fun setPipLayout(layout: PiPParamsComposition) { pipLayout = layout }
    override fun setCameraSettings(sizeMode: SizeMode) { this.sizeMode = sizeMode }
    override fun setRecordedDuration(durationMs: Long) { recordedDurationMs = durationMs }
    override fun onStart() { started = true }
    override fun onStop() { started = false }
    override fun setPreviewActive(active: Boolean) { previewActive = active }

    override fun startRecording(dir: File, fileName: String, mode: AudioCaptureMode, speed: Float, mirror: Boolean) {
        listener?.onRecordingError(IllegalStateException(NO_CAMERA))
    }

    override fun stopRecording() = Unit

    override fun takePhoto() {
        listener?.onErrorMessage(NO_CAMERA)
    }

    override fun requireMask() = Unit

    override fun getTouchHandler(): TouchHandler = object : TouchHandler {
        override fun getOnTouchListener(): View.OnTouchListener = player.getTouchListener()
    }

    override fun release() {
        listener?.onCameraClosed()
        listener = null
        surfaceView = null
    }

    override fun applyEffect(uri: String, listener: EffectActivationListener) = player.loadEffectAsync(uri, listener)
    override fun setEffectPath(path: String?) { effectPath = path }
    override fun clearEffect() = player.setEffect(null)
    override fun resumeEffects() = player.playbackPlay()
    override fun isPlayerReady(): Boolean = started
    override fun canApply(uri: Uri): Boolean = uri.path?.let { File(it).exists() } == true
    override fun sendEffectText(uri: Uri, text: String, index: Int) = player.setTextOnMask(TextOnMaskInfo(text, index))
    override fun setEffectIntensity(intensity: Float) { effectIntensity = intensity }

    override fun getEffectsManager(): EffectsManager = object : EffectsManager {
        override fun remove(actionData: String) = player.unloadEffect(actionData)
        override fun getEffectInfo(effectPath: String): b_2 = player.loadEffect(effectPath) ?: b_2(effectPath)
    }

    companion object {
        private const val NO_CAMERA = "No camera device in this build"

        @JvmStatic
        fun J(context: Context, effectPlayerHolder: EffectPlayerHolder, pipProvider: PipProvider) =
            a_2(context, effectPlayerHolder, pipProvider)
    }
}
