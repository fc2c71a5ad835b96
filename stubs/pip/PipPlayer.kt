// Stand-in for the camera SDK's PiP player, which plays the PiP video next to the camera. Made on
// the render thread, it hands its sources and volume on that thread to the tree's PiP source, which
// decodes them into its texture; drawing that beside the camera frame is the device's GL.
package pip

import android.os.Handler
import android.os.Looper

class PipPlayer(private val source: GarneRexArgs) {
    private val renderThread = Handler(Looper.myLooper()!!)
    private val items = mutableListOf<PictureInPictureSourceParams>()

    fun addItems(items: List<PictureInPictureSourceParams>) {
        val all = synchronized(this.items) { this.items += items; this.items.toList() }
        renderThread.post { source.setInputs(all) }
    }

    fun setVolume(volume: Float) {
        renderThread.post { source.setVolume(volume) }
    }

    fun release() = source.release()
}
