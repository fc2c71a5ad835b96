// Stand-in for the camera SDK's PiP player, which decodes the PiP video next to the camera. It keeps
// the sources and the volume it is given; nothing is decoded.
package pip

class PipPlayer {
    private val items = mutableListOf<PictureInPictureSourceParams>()
    private var volume = 1f

    fun addItems(items: List<PictureInPictureSourceParams>) {
        this.items += items
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }
}
