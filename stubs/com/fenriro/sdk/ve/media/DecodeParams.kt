// Stand-in for the engine SDK's description of a decoded frame and how it is drawn (size, pixel layout, rotation, scaling).
package com.fenriro.sdk.ve.media

import android.opengl.Matrix
import android.util.Size
import app.media2.VideoDrawParams

class DecodeParams(
    val width: Int,
    val height: Int,
    val depth: Int,
    val colorFormat: Int,
    drawParams: VideoDrawParams,
    drawSize: Size
) {
    var scaling: VideoDrawParams = drawParams
        private set
    var drawSize: Size = drawSize
        private set
    var rotation: Int = 0
        private set
    val textureWidth: Int get() = width
    val textureHeight: Int get() = height

    fun setRotation(angle: Int) { rotation = angle }
    fun a(angle: Int) = setRotation(angle)
    fun setDrawSize(size: Size) { drawSize = size }
    fun setDrawParams(params: VideoDrawParams) { scaling = params }

    /** Scales and rotates the unit quad so the whole frame fits, centred, inside the draw size. */
    val centeredVertexMatrix: FloatArray
        get() {
            val rotated = rotation % 180 != 0
            val frameAspect = if (rotated) height.toFloat() / width else width.toFloat() / height
            val drawAspect = drawSize.width.toFloat() / drawSize.height
            val sx = if (frameAspect < drawAspect) frameAspect / drawAspect else 1f
            val sy = if (frameAspect < drawAspect) 1f else drawAspect / frameAspect
            return FloatArray(16).also {
                Matrix.setIdentityM(it, 0)
                Matrix.scaleM(it, 0, sx, sy, 1f)
                Matrix.rotateM(it, 0, -rotation.toFloat(), 0f, 0f, 1f)
                if (rotated) Matrix.scaleM(it, 0, sy / sx, sx / sy, 1f)
            }
        }

    /** Maps texture coordinates onto the crop rectangle of the draw parameters. */
    val centeredTextureMatrix: FloatArray
        get() = FloatArray(16).also {
            val crop = scaling.normalizedCropRect
            Matrix.setIdentityM(it, 0)
            Matrix.translateM(it, 0, crop.left, crop.top, 0f)
            Matrix.scaleM(it, 0, crop.width(), crop.height(), 1f)
        }
}
