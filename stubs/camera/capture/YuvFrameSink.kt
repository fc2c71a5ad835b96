// Stand-in for the camera SDK's receiver of rendered frames as I420 planes.
package camera.capture

import capture.CaptureOptions
import java.nio.ByteBuffer

interface YuvFrameSink : CaptureOptions {
    fun onFrame(
        y: ByteBuffer, yStride: Int,
        u: ByteBuffer, uStride: Int,
        v: ByteBuffer, vStride: Int,
        width: Int, height: Int,
        extra: Any?
    )
}
