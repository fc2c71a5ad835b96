package app.camera2

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import android.view.SurfaceView
import app.effects2.EffectActivationListener
import app.effects2.HardwareClass
import camera.capture.AudioCaptureMode
import camera.capture.CameraFacing
import camera.capture.CameraListener
import camera.capture.RecordedVideoInfo
import camera.capture.SdkManager
import camera.capture.SdkManagerProvider
import camera.capture.SizeMode
import java.io.File
import org.koin.core.Koin
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import pip.PictureInPictureSourceParams
import pip.params.PiPParamsComposition

/**
 * A camera device for tests: the SDK the program builds, over which recording reports its status,
 * the progress the test gives and, when stopped, the clip it wrote; a photo is a plain frame. Everything else goes
 * to the program's SDK.
 */
class RecordingCamera(private val sdk: SdkManager) : SdkManager() {
    lateinit var events: CameraListener
    var clip: File? = null
    var clipMs = 2000L
    var pip: PictureInPictureSourceParams? = null

    fun record(progressMs: Int) = events.onRecordingProgress(progressMs)

    override fun startRecording(dir: File, fileName: String, mode: AudioCaptureMode, speed: Float, mirror: Boolean) {
        clip = File(dir, fileName)
        events.onRecordingStatusChanged(true)
    }

    override fun stopRecording() {
        val file = clip!!.apply { writeBytes(ByteArray(16)) }
        events.onRecordingStatusChanged(false)
        events.onVideoRecorded(RecordedVideoInfo(file, null, clipMs, true))
    }

    override fun takePhoto() = events.onPhotoTaken(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
    override fun setListener(listener: CameraListener) { events = listener; sdk.setListener(listener) }
    override fun setSurface(surfaceView: SurfaceView) = sdk.setSurface(surfaceView)
    override fun setHardwareClass(hardwareClass: HardwareClass) = sdk.setHardwareClass(hardwareClass)
    override fun setVideoSize(size: Size) = sdk.setVideoSize(size)
    override fun setFacing(facing: CameraFacing) = sdk.setFacing(facing)
    override fun setFlashlight(enabled: Boolean) = sdk.setFlashlight(enabled)
    override fun setZoom(x: Float, y: Float, width: Int, height: Int, useWholeScreen: Boolean) = sdk.setZoom(x, y, width, height, useWholeScreen)
    override fun setZoomLevel(level: Int) = sdk.setZoomLevel(level)
    override fun setPipVideo(params: PictureInPictureSourceParams) { pip = params; sdk.setPipVideo(params) }
    override fun setPipVolume(volume: Float) = sdk.setPipVolume(volume)
    override fun setPipLayout(layout: PiPParamsComposition) = sdk.setPipLayout(layout)
    override fun setCameraSettings(sizeMode: SizeMode) = sdk.setCameraSettings(sizeMode)
    override fun setRecordedDuration(durationMs: Long) = sdk.setRecordedDuration(durationMs)
    override fun onStart() = sdk.onStart()
    override fun onStop() = sdk.onStop()
    override fun setPreviewActive(active: Boolean) = sdk.setPreviewActive(active)
    override fun requireMask() = sdk.requireMask()
    override fun getTouchHandler() = sdk.getTouchHandler()
    override fun release() = sdk.release()
    override fun applyEffect(uri: String, listener: EffectActivationListener) = sdk.applyEffect(uri, listener)
    override fun setEffectPath(path: String?) = sdk.setEffectPath(path)
    override fun clearEffect() = sdk.clearEffect()
    override fun resumeEffects() = sdk.resumeEffects()
    override fun isPlayerReady() = sdk.isPlayerReady()
    override fun canApply(uri: Uri) = sdk.canApply(uri)
    override fun sendEffectText(uri: Uri, text: String, index: Int) = sdk.sendEffectText(uri, text, index)
    override fun setEffectIntensity(intensity: Float) = sdk.setEffectIntensity(intensity)
    override fun getEffectsManager() = sdk.getEffectsManager()

    companion object {
        /** Puts the device under the SDK the program's provider hands out. */
        fun install(koin: Koin): RecordingCamera {
            val programs = koin.get<SdkManagerProvider>()
            val camera = RecordingCamera(programs.provide())
            loadKoinModules(module {
                single<SdkManagerProvider> {
                    object : SdkManagerProvider {
                        override fun provide() = camera
                        override fun clear() = programs.clear()
                    }
                }
            })
            return camera
        }
    }
}
