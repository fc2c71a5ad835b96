// Stand-in for the engine SDK's renderer of a decoded frame texture onto the current surface. The
// engine's shaders cannot be had, so nothing is drawn.
package glrender

class FrameTextureRenderer(private val externalTexture: Boolean) {
    fun draw(initialized: Boolean, textureId: Int, textureWidth: Int, textureHeight: Int) = Unit

    fun release() = Unit
}
