// Stand-in for the engine SDK's YUV texture loader: three planar (Y, U, V) textures of a decoded frame, uploaded with GLES.
package com.fenriro.sdk.ve.media

import android.opengl.GLES20
import java.nio.ByteBuffer

object s_2 {
    /** Allocates the Y, U and V textures for frames of [params] (4:2:0, 8 or more bits a sample). */
    @JvmStatic
    fun a(params: DecodeParams, textures: IntArray) = upload(params, textures, null)

    /** Uploads the planes of [data], one after the other, into [textures]. */
    @JvmStatic
    fun b(params: DecodeParams, textures: IntArray, data: ByteBuffer) = upload(params, textures, data)

    fun prepare(params: DecodeParams, textures: IntArray) = a(params, textures)
    fun setupTextures(params: DecodeParams, textures: IntArray) = a(params, textures)
    fun load(params: DecodeParams, textures: IntArray, data: ByteBuffer) = b(params, textures, data)
    fun uploadFrame(params: DecodeParams, textures: IntArray, data: ByteBuffer) = b(params, textures, data)

    private fun upload(params: DecodeParams, textures: IntArray, data: ByteBuffer?) {
        val twoBytes = params.depth > 8
        val format = if (twoBytes) GLES20.GL_LUMINANCE_ALPHA else GLES20.GL_LUMINANCE
        val bytes = if (twoBytes) 2 else 1
        var offset = 0
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        for (plane in 0 until 3) {
            val w = if (plane == 0) params.width else (params.width + 1) / 2
            val h = if (plane == 0) params.height else (params.height + 1) / 2
            val pixels = data?.duplicate()?.apply { position(offset); limit(offset + w * h * bytes) }?.slice()
            offset += w * h * bytes
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[plane])
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
    }
}

typealias YuvTextureLoader = s_2
typealias YuvTextureUtils = s_2
