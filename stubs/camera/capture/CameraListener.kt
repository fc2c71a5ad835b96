// Stand-in for the camera SDK's listener of camera, recording and photo events.
package camera.capture

import android.graphics.Bitmap
import android.util.Size
import java.nio.ByteBuffer

interface CameraListener {
    fun onCountdownSecondsChanged(value: Int)
    fun onCountdownValueChanged(value: Int)
    fun onCameraClosed()
    fun onPreviewSizeChanged(width: Int, height: Int)
    fun onRecordingStatusChanged(recording: Boolean)
    fun onRecordingProgress(progressMs: Int)
    fun onRecordingError(error: Throwable)
    fun onVideoRecorded(info: RecordedVideoInfo)
    fun onPhotoTaken(picture: Bitmap)
    fun onPhotoTaken(photo: ByteBuffer, width: Int, height: Int)
    fun onErrorMessage(errorMessage: String)
    fun onDebugMessage(debugMessage: String)
    fun onRenderFps(fps: Float)
    fun onCameraFps(fps: Float)
    fun onCaptureInfo(iso: Int, exposureTime: Long)
    fun onEffectStateChanged(active: Boolean)
    fun onFrameRendered(texture: Int, size: Size, timestamp: Long, matrix: FloatArray)
}
