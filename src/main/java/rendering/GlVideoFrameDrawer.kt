/*
 * Draws one decoded video frame with OpenGL into a drawWidth by drawHeight viewport. A first pass
 * draws through GlRenderer only for CenterInside scaling with a Blur background; other scale or
 * background types are just logged. FrameTextureRenderer then draws the texture on every call.
 * GlRenderer is created lazily on the first blurred draw, and release frees it only if it was
 * created.
 */
package rendering

import android.util.Log
import app.media.Releasable
import app.media2.BackgroundType
import app.media2.ScaleType
import com.fenriro.sdk.ve.media.DecodeParams
import glrender.FrameTextureRenderer
import glrender.GlRenderer
import glutils.GlUtils

internal class GlVideoFrameDrawer(
    private val externalTexture: Boolean,
    private val drawWidth: Int,
    private val drawHeight: Int,
) : Releasable {

    companion object {
        private const val TAG = "GlDrawVideoFrame"
    }

    private val renderer = FrameTextureRenderer(externalTexture)
    /**
     * Unsynchronized lazy, so creation and use must stay on one thread.
     */
    private val glRendererLazy = lazy(LazyThreadSafetyMode.NONE) { GlRenderer(externalTexture, drawWidth, drawHeight) }
    private val glRenderer: GlRenderer
        get() = glRendererLazy.value

    fun draw(textureId: Int, type: Int, initialized: Boolean, params: DecodeParams) {
        GlUtils.setViewport(type, drawWidth, drawHeight)

        drawTexture(textureId, type, initialized, params)
        // Runs after the blurred pass on every call, whether or not that pass drew anything.
        renderer.draw(initialized, textureId, params.textureWidth, params.textureHeight)
    }

    override fun release() {
        renderer.release()
        // Checking first avoids creating a GlRenderer only to release it.
        if (glRendererLazy.isInitialized()) {
            glRenderer.release()
        }
    }

    private fun drawTexture(textureId: Int, type: Int, isExternalTexture: Boolean, decodeParams: DecodeParams) {
        val scaleType = decodeParams.scaling.scaleType

        when (scaleType) {
            is ScaleType.CenterInside -> {
                val backgroundType = scaleType.backgroundType

                when (backgroundType) {
                    is BackgroundType.Blur -> {
                        glRenderer.drawFrame(
                            textureId,
                            type,
                            backgroundType.percent,
                            isExternalTexture,
                            decodeParams.centeredVertexMatrix,
                            decodeParams.centeredTextureMatrix
                        )
                    }

                    else -> {
                        Log.w(TAG, "Unhandled state - $backgroundType")
                    }
                }
            }

            else -> {
                Log.w(TAG, "Unhandled state - $scaleType")
            }
        }
    }
}
