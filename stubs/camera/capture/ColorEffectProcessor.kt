// Stand-in for the camera SDK's relay of its render loop's events (camera frames, fps, recording
// time and end, photos) to the listener.
package camera.capture

import android.graphics.Bitmap
import android.util.Size
import capture.RecordEventListener
import java.nio.ByteBuffer

class ColorEffectProcessor(private val source: ColorEffectSource) : RecordEventListener {

    fun processCameraFrame(texture: Int, width: Int, height: Int, timestampNs: Long, matrix: FloatArray) =
        source.onFrameRendered(texture, Size(width, height), timestampNs, matrix)

    fun setTimestamp(timeMs: Long) = source.onRecordingProgress(timeMs.toInt())

    fun logFps(fps: Int) = source.onRenderFps(fps.toFloat())

    fun applyEffect(photo: ByteBuffer, width: Int, height: Int) = source.onPhotoTaken(photo, width, height)

    fun onPhoto(photo: Bitmap) = source.onPhotoTaken(photo)

    fun cancelPendingRecording() = source.onRecordingStatusChanged(false)

    override fun onRecordFinished(info: RecordedVideoInfo) = source.onVideoRecorded(info)

    override fun onError(error: Throwable) = source.onRecordingError(error)
}
