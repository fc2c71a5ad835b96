// Stand-in for the camera SDK's manager: camera preview, recording, photo and the AR effect applied to the camera.
package camera.capture

import android.net.Uri
import android.util.Size
import android.view.SurfaceView
import android.view.View
import app.effects2.EffectActivationListener
import app.effects2.HardwareClass
import com.fenriro.sdk.core.effects.b_2
import java.io.File
import pip.PictureInPictureSourceParams
import pip.params.PiPParamsComposition

abstract class SdkManager {
    abstract fun setSurface(surfaceView: SurfaceView)
    abstract fun setHardwareClass(hardwareClass: HardwareClass)
    abstract fun setVideoSize(size: Size)
    abstract fun setListener(listener: CameraListener)
    abstract fun setFacing(facing: CameraFacing)
    abstract fun setFlashlight(enabled: Boolean)
    abstract fun setZoom(x: Float, y: Float, width: Int, height: Int, useWholeScreen: Boolean)
    abstract fun setZoomLevel(level: Int)
    abstract fun setPipVideo(params: PictureInPictureSourceParams)
    abstract fun setPipVolume(volume: Float)
    abstract fun setPipLayout(layout: PiPParamsComposition)
    abstract fun setCameraSettings(sizeMode: SizeMode)
    abstract fun setRecordedDuration(durationMs: Long)
    abstract fun onStart()
    abstract fun onStop()
    abstract fun setPreviewActive(active: Boolean)
    abstract fun startRecording(dir: File, fileName: String, mode: AudioCaptureMode, speed: Float, useHevcIfPossible: Boolean)
    abstract fun stopRecording()
    abstract fun takePhoto()
    abstract fun requireMask()
    abstract fun getTouchHandler(): TouchHandler
    abstract fun release()

    internal abstract fun applyEffect(uri: String, listener: EffectActivationListener)
    abstract fun setEffectPath(path: String?)
    abstract fun clearEffect()
    abstract fun resumeEffects()
    abstract fun isPlayerReady(): Boolean
    abstract fun canApply(uri: Uri): Boolean
    abstract fun sendEffectText(uri: Uri, text: String, index: Int)
    abstract fun setEffectIntensity(intensity: Float)
    abstract fun getEffectsManager(): EffectsManager

    interface TouchHandler {
        fun getOnTouchListener(): View.OnTouchListener
    }

    interface EffectsManager {
        fun remove(actionData: String)
        fun getEffectInfo(effectPath: String): b_2
    }
}
