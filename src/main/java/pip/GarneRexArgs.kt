package pip

import app.media.Releasable
import app.media.encoding.AudioFrameSink
import app.media.encoding.TrackInput
import pip.params.Scaler

/**
 * A picture-in-picture source: plays its inputs, keeps its current frame in a texture and delivers
 * its audio to the sink given to play.
 */
interface GarneRexArgs : Releasable {
    val type: Scaler

    /** The audio track the source delivers, or null while its format is not known. */
    val frameInfo: TrackInput?

    val isEnabled: Boolean

    /** Needs a current GL context: the source's texture is made here. */
    fun initialize()

    fun onReady()

    fun setInputs(inputs: List<PictureInPictureSourceParams>)

    fun setVolume(volume: Float)

    fun play(audioOutput: AudioFrameSink, time: Long)

    fun seekTo(position: Long)

    fun getCurrentFrame(time: Long): PictureInPictureDrawData?

    fun stop()

    fun onStop()
}
