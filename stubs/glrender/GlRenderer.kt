// Stand-in for the engine SDK's blurred-background renderer (a frame drawn scaled up and blurred
// behind itself). The engine's shaders cannot be had, so nothing is drawn.
package glrender

class GlRenderer(private val externalTexture: Boolean, private val width: Int, private val height: Int) {
    fun drawFrame(
        textureId: Int,
        type: Int,
        blurPercent: Float,
        isExternalTexture: Boolean,
        vertexMatrix: FloatArray,
        textureMatrix: FloatArray
    ) = Unit

    fun release() = Unit
}
