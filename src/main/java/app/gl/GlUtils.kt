package app.gl

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.SystemClock
import android.util.Log
import android.util.Size

object GlUtils {
    private var lastLogTimeMs = SystemClock.elapsedRealtime()

    /** Logs [step] with the milliseconds since the previous call. */
    @JvmStatic
    fun logTime(step: String) {
        val now = SystemClock.elapsedRealtime()
        Log.d("GlUtils", "$step: ${now - lastLogTimeMs} ms")
        lastLogTimeMs = now
    }

    /** Links a program from the two shader sources. */
    @JvmStatic
    fun createProgram(vertex: String, fragment: String): Int = GLES20.glCreateProgram().also {
        GLES20.glAttachShader(it, compileShader(GLES20.GL_VERTEX_SHADER, vertex))
        GLES20.glAttachShader(it, compileShader(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(it)
    }

    private fun compileShader(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    /** The viewport covering a target of [size]. */
    @JvmStatic
    fun resetViewport(size: Size) = GLES20.glViewport(0, 0, size.width, size.height)

    /** Draws from now on into [frameBuffer], whose size is [size]. */
    @JvmStatic
    fun bindFrameBuffer(size: Size, frameBuffer: FrameBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getId())
        resetViewport(size)
    }

    /**
     * Uploads [image] into the 2D texture [textureID]; [recycle] frees the bitmap afterwards.
     */
    fun loadTexture(textureID: Int, image: Bitmap, recycle: Boolean) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0)
        if (recycle) {
            image.recycle()
        }
    }

    /**
     * A new external (OES) texture with linear filtering, clamped at the edges.
     */
    @JvmStatic
    fun createExternalTexture(): Int = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

    @JvmStatic
    fun deleteTexture(name: Int) {
        GLES20.glDeleteTextures(1, intArrayOf(name), 0)
    }

    /** A new 2D texture with linear filtering, clamped at the edges. */
    @JvmStatic
    fun createTexture(): Int = newTexture(GLES20.GL_TEXTURE_2D)

    private fun newTexture(target: Int): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(target, textures[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    @JvmStatic
    fun getIdentityMatrix(): FloatArray = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /** Fills [ids] with new texture names. */
    @JvmStatic
    fun genTextures(ids: IntArray) {
        GLES20.glGenTextures(ids.size, ids, 0)
    }

    /** The GL state the renderers expect: byte-aligned pixel rows. */
    @JvmStatic
    fun initDefaults() {
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
    }

    /** Logs and clears every pending GL error, naming [op]. */
    @JvmStatic
    @JvmOverloads
    fun checkGlError(op: String = "") {
        var error = GLES20.glGetError()
        while (error != GLES20.GL_NO_ERROR) {
            Log.e("GlUtils", "$op: glError 0x${Integer.toHexString(error)}")
            error = GLES20.glGetError()
        }
    }
}
