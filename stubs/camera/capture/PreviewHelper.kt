// Stand-in for the camera SDK's PiP compositor, which draws the camera frame beside the PiP video
// and hands the PiP sound to the recorder. The camera frame is drawn alone (drawing the PiP
// player's texture beside it is the device's GL), there are no PiP sound tracks and no sound is
// handed on; the PiP player is released with it.
package camera.capture

import android.util.Size
import app.media.encoding.AudioFrameSink
import app.media.encoding.TrackInput
import filters.OverlayRenderer
import pip.PipPlayer
import pip.params.PiPParamsComposition

class PreviewHelper(private val size: Size) {
    private var source: PreviewSource? = null
    private var player: PipPlayer? = null
    private var renderer: OverlayRenderer? = null
    private var composition: PiPParamsComposition? = null
    private var started = false
    private var recording = false
    private var timestampNs = 0L

    fun init(source: PreviewSource, player: PipPlayer?) {
        this.source = source
        this.player = player
    }

    fun begin() {
        renderer = OverlayRenderer(false)
        started = true
    }

    fun renderFrame(timestampNs: Long) {
        val source = source ?: return
        if (started) renderer?.draw(false, source.textureId)
    }

    fun setFrameListener(composition: PiPParamsComposition) {
        this.composition = composition
    }

    fun prepareRecording() {
        recording = true
    }

    fun isReady(): Boolean = started && recording

    fun applyTimestamp(timestampNs: Long) {
        this.timestampNs = timestampNs
    }

    fun encodeFrame(sink: AudioFrameSink?, timestampNs: Long) = Unit

    fun getFrameSize(): List<TrackInput> = emptyList()

    fun stop() {
        recording = false
    }

    fun release() {
        started = false
        recording = false
        renderer?.release()
        renderer = null
        player?.release()
    }
}
