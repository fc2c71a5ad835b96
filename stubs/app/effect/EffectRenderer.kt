// Stand-in for the engine SDK's native effect renderer (libnative-ve-sdk), which draws a video frame
// through the timeline's effects. The engine cannot be had, so frames are drawn without effects:
// the external texture, through its texture matrix, fills the viewport; frames in YUV buffers, the
// effects, their sound and the watermark are left out.
package app.effect

import android.os.ParcelUuid
import app.editor2.DurationHelper
import com.fenriro.sdk.ve.media.DecodeParams
import effect.timeline.VisualTimedEffect

import android.opengl.GLES11Ext
import android.opengl.GLES20
import app.gl.GlUtils
import app.gl.Viewport
import app.video.TimeBundle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class EffectRenderer {
    private var program = 0

    fun renderFrame(
        timeSec: Float,
        textureId: Int,
        timeBundle: TimeBundle,
        viewport: Viewport,
        textureMatrix: FloatArray,
        vertexMatrix: FloatArray,
        rotation: Int,
        flip: Boolean
    ) {
        if (program == 0) program = GlUtils.createProgram(VERTEX, FRAGMENT)
        viewport.apply()
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, textureMatrix, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
    }

    fun drawTexture(
        timeSec: Float,
        textureId: Int,
        timeBundle: TimeBundle,
        viewport: Viewport,
        params: DecodeParams,
        framebuffer: Int,
        renderOnly: Boolean
    ) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        renderFrame(timeSec, textureId, timeBundle, viewport, params.centeredTextureMatrix, params.centeredVertexMatrix, params.rotation, false)
    }

    fun drawBuffer(
        timeSec: Float,
        params: DecodeParams,
        textures: IntArray,
        data: ByteBuffer,
        timeBundle: TimeBundle,
        viewport: Viewport,
        framebuffer: Int,
        renderOnly: Boolean
    ) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
    }

    fun drawTextureFrame(
        currentTime: Float,
        texName: Int,
        timeBundle: TimeBundle,
        viewport: Viewport,
        decodeParams: DecodeParams,
        offscreen: Int,
        swapFrameBuffers: Boolean
    ) = drawTexture(currentTime, texName, timeBundle, viewport, decodeParams, offscreen, swapFrameBuffers)

    fun drawYuvFrame(
        currentTimeSec: Float,
        decodeParams: DecodeParams,
        yuvTexHandles: IntArray,
        buffer: ByteBuffer,
        timeBundle: TimeBundle,
        viewport: Viewport,
        offscreen: Int,
        swapFrameBuffers: Boolean
    ) = drawBuffer(currentTimeSec, decodeParams, yuvTexHandles, buffer, timeBundle, viewport, offscreen, swapFrameBuffers)

    fun setEffects(effects: List<VisualTimedEffect>, audioEffects: List<VisualTimedEffect>) {}

    fun setEffectsEnabled(enabled: Boolean) {}

    fun setVolume(volume: Float) {}

    fun setErrorHandler(handler: ErrorHandler) {}

    fun setResultCallback(callback: ResultCallback) {}

    fun onSurfaceDestroyed() {
        release()
    }

    fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }



    fun interface ErrorHandler {
        fun onError(effectId: ParcelUuid)
    }

    companion object {
        @JvmStatic
        fun create(
            mask: MaskRenderer,
            durationHelper: DurationHelper,
            effects: List<VisualTimedEffect>?,
            audioEffects: List<VisualTimedEffect>?,
            width: Int,
            height: Int,
            shouldAddWatermark: Boolean
        ): EffectRenderer = EffectRenderer()

        @JvmStatic
        fun create(
            effects: List<VisualTimedEffect>?,
            audioEffects: List<VisualTimedEffect>?,
            width: Int,
            height: Int
        ): EffectRenderer = EffectRenderer()


        private const val VERTEX = """
            attribute vec4 aPosition;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * vec4((aPosition.xy + 1.0) * 0.5, 0.0, 1.0)).xy;
            }"""
        private const val FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES sTexture;
            void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }"""
        private val QUAD: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).flip() }
    }
}
