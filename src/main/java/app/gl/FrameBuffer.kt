/*
 * Creates an offscreen render target: an RGBA texture of the given size attached as the colour
 * buffer of a new framebuffer, plus an optional 16-bit depth renderbuffer. create leaves the new
 * framebuffer, its texture and any renderbuffer bound, so drawing goes into it until another
 * framebuffer is bound. release deletes every GL name the object owns, and the context that
 * created them must be current.
 */
package app.gl

import android.opengl.GLES20
import android.util.Size

/** An offscreen framebuffer with an RGBA texture, and a depth renderbuffer when asked for. */
class FrameBuffer private constructor(
    private val id: Int, val textureId: Int, private val depthId: Int, val width: Int, val height: Int
) {

    /**
     * The framebuffer name, as glBindFramebuffer expects it.
     */
    fun getId(): Int = id

    fun release() {
        GLES20.glDeleteFramebuffers(1, intArrayOf(id), 0)
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        // depthId is 0 only when no depth buffer was made, since glGen never hands out name 0.
        if (depthId != 0) GLES20.glDeleteRenderbuffers(1, intArrayOf(depthId), 0)
    }

    companion object {
        @JvmStatic
        fun createFromSize(size: Size): FrameBuffer = create(size.width, size.height, false)

        @JvmStatic
        fun create(width: Int, height: Int, useDepthRenderer: Boolean): FrameBuffer {
            // One array is reused for each glGen call; each name is copied out before the next
            // call overwrites it.
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            val texture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            // Null data allocates storage without filling it; the contents stay undefined until
            // drawn into.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glGenFramebuffers(1, ids, 0)
            val framebuffer = ids[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
            var depth = 0
            if (useDepthRenderer) {
                GLES20.glGenRenderbuffers(1, ids, 0)
                depth = ids[0]
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depth)
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height)
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depth)
            }
            return FrameBuffer(framebuffer, texture, depth, width, height)
        }
    }
}
