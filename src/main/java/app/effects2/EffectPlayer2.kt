/*
 * Contract for an effect renderer. It loads and plays effects and takes camera frames as
 * full-image data or an external texture. It renders to a surface and reads back pixels or
 * captured images. It also follows surface lifecycle callbacks and supplies a touch listener for
 * interactive effects.
 */
package app.effects2

import android.view.View
import app.params.PixelFormatType
import app.params.ProcessImageParams2
import app.params.TextOnMaskInfo
import app.render.RenderMode
import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.core.params.FullImageDataParams
import java.nio.ByteBuffer

interface EffectPlayer2 {
    fun captureFullImage(
        fullImageData: FullImageDataParams,
        pixelFormat: PixelFormatType,
        params: ProcessImageParams2
    ): ByteBuffer?

    fun loadEffect(effectPath: String): EffectInfo2?
    fun loadEffectAsync(effectPath: String, listener: EffectActivationListener?)
    fun unloadEffect(effectPath: String)

    fun playbackPlay()
    fun playbackPause()
    fun playbackStop()

    fun setEffect(effectPath: String?)

    fun reset()
    fun startRendering()

    fun captureAt(fullImageData: FullImageDataParams, timestampMs: Long)

    fun setRenderMode(renderMode: RenderMode)
    fun setTextOnMask(textOnMaskInfo: TextOnMaskInfo)
    fun setFullImageData(fullImageData: FullImageDataParams)

    /**
     * The texture is an integer handle paired with its dimensions; setUseExtCamTex toggles whether
     * it is used.
     */
    fun setExternalCameraTexture(texture: Int, width: Int, height: Int)
    fun setUseExtCamTex(use: Boolean)
    fun setEffectSize(width: Int, height: Int)
    fun captureBlit(width: Int, height: Int)
    fun readPixels(width: Int, height: Int): ByteBuffer?
    fun draw(): Long

    /**
     * These follow the surface lifecycle: created, changed with new dimensions, then destroyed.
     */
    fun surfaceCreated(width: Int, height: Int)
    fun surfaceChanged(width: Int, height: Int)
    fun surfaceDestroyed()
    fun destroy()
    fun release()
    fun getTouchListener(): View.OnTouchListener
}
