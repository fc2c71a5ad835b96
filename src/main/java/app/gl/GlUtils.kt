package app.gl

import android.graphics.Bitmap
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
}
