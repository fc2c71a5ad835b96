/*
 * Turns the three planes into RGB on the GPU in one draw of a full-screen quad. draw builds the
 * shader program on its first call and keeps it until release, so both must run on a thread whose
 * GL context is current, the same context each time. Each call binds the planes to units 0 to 2,
 * sets the bit-depth uniforms and the frame's two matrices, then draws.
 */
package rendering

import android.opengl.GLES20
import app.gl.GlUtils
import com.fenriro.sdk.ve.media.DecodeParams
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws a decoded frame held in three planar textures (Y, U, V, as the engine's YUV loader fills
 * them) into the current viewport, placed and cropped by the frame's [DecodeParams]. Samples wider
 * than 8 bits sit in two bytes (luminance and alpha), low byte first.
 */
class FrameRenderer {
    /**
     * The linked program's id; 0 means not built yet, and release sets it back so the next draw
     * builds it again.
     */
    private var program = 0

    /**
     * textureIds must hold at least three ids, in Y, U, V order; uniform and attribute locations
     * are looked up again on every call.
     */
    fun draw(decodeParams: DecodeParams, textureIds: IntArray) {
        if (program == 0) program = GlUtils.createProgram(VERTEX, FRAGMENT)
        GLES20.glUseProgram(program)
        // Plane i is bound to texture unit i, and its sampler (sY, sU or sV) is told that unit.
        for (plane in 0 until 3) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[plane])
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, PLANES[plane]), plane)
        }
        // Example at depth 10: a sample of 1023 stored as low byte 255 and high byte 3 reads r = 1
        // and a = 3/255, so (1 + 3/255 × 256) × 255/1023 = 1. At depth 8, uHigh 0 and uScale 1
        // leave the red channel as it is.
        val wide = decodeParams.depth > 8
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHigh"), if (wide) 256f else 0f)
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(program, "uScale"),
            if (wide) 255f / ((1 shl decodeParams.depth) - 1) else 1f
        )
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uVertexMatrix"), 1, false, decodeParams.centeredVertexMatrix, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, decodeParams.centeredTextureMatrix, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        // Four vertices as a strip make the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        // Leaves unit 0 active for the GL code that runs next.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    /**
     * Must run with the same GL context current as draw used.
     */
    fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }



    private companion object {
        val PLANES = arrayOf("sY", "sU", "sV")

        // The first row of a plane is the top of the picture, so t runs downwards.
        const val VERTEX = """
            attribute vec4 aPosition;
            uniform mat4 uVertexMatrix;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uVertexMatrix * aPosition;
                vTexCoord = (uTexMatrix * vec4((aPosition.x + 1.0) * 0.5, (1.0 - aPosition.y) * 0.5, 0.0, 1.0)).xy;
            }"""

        // BT.601, limited range.
        const val FRAGMENT = """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D sY;
            uniform sampler2D sU;
            uniform sampler2D sV;
            uniform float uHigh;
            uniform float uScale;
            float level(sampler2D plane) {
                vec4 t = texture2D(plane, vTexCoord);
                return (t.r + t.a * uHigh) * uScale;
            }
            void main() {
                float y = 1.164 * (level(sY) - 0.0627);
                float u = level(sU) - 0.5;
                float v = level(sV) - 0.5;
                gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);
            }"""

        /**
         * The clip-space corners in strip order, in a direct, native-order buffer as GL reads it.
         * flip sets the read position back to the first float.
         */
        val QUAD: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).flip() }
    }
}
