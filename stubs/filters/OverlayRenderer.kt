// Stand-in for the camera SDK's overlay renderer, which draws a frame with the camera overlays.
// There are no overlays here: the 2D texture fills the viewport, flipped upside down when asked.
package filters

import android.opengl.GLES20
import app.gl.GlUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OverlayRenderer(private val flipByDefault: Boolean) {
    private var program = 0

    fun draw(flip: Boolean, textureId: Int) {
        if (program == 0) program = GlUtils.createProgram(VERTEX, FRAGMENT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFlip"), if (flip || flipByDefault) -1f else 1f)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
    }

    fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }



    private companion object {
        const val VERTEX = "attribute vec2 aPosition; uniform float uFlip; varying vec2 vTex;" +
            "void main() { gl_Position = vec4(aPosition.x, aPosition.y * uFlip, 0.0, 1.0);" +
            " vTex = aPosition * 0.5 + 0.5; }"
        const val FRAGMENT = "precision mediump float; varying vec2 vTex; uniform sampler2D uTexture;" +
            "void main() { gl_FragColor = texture2D(uTexture, vTex); }"
        val QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).apply { position(0) }
    }
}
