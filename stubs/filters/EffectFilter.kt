// Stand-in for the camera SDK's colour effect filter, which draws a frame through a LUT image at an
// intensity. The LUT is not applied here: the frame is drawn unchanged.
package filters

class EffectFilter {
    private val renderer = OverlayRenderer(false)
    private var path: String? = null
    private var intensity = 1f

    fun apply(flip: Boolean, textureId: Int) = renderer.draw(flip, textureId)

    fun setPath(path: String?) {
        this.path = path
    }

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }
}
