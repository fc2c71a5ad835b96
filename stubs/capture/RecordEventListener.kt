// Stand-in for the camera SDK's listener of the end of a recording and of its errors.
package capture

import camera.capture.RecordedVideoInfo

interface RecordEventListener {
    fun onRecordFinished(info: RecordedVideoInfo)
    fun onError(error: Throwable)
}
