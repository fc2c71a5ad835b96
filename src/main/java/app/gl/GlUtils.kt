package app.gl

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils

object GlUtils {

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
    fun createExternalTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }
}
