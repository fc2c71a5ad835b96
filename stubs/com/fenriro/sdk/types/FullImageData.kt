// Stand-in for the AR engine's input/output frame: a bitmap, one packed plane or three YUV planes.
package com.fenriro.sdk.types

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.effect_player.CameraOrientation
import java.nio.ByteBuffer

class FullImageData private constructor(
    val bitmap: Bitmap?,
    val size: Size?,
    val planes: List<ByteBuffer?>,
    val rowStrides: IntArray,
    val pixelStrides: IntArray,
    val orientation: Orientation
) {
    constructor(bitmap: Bitmap?, orientation: Orientation) :
        this(bitmap, bitmap?.let { Size(it.width, it.height) }, emptyList(), IntArray(0), IntArray(0), orientation)

    constructor(plane: ByteBuffer?, size: Size, rowStride: Int, orientation: Orientation) :
        this(null, size, listOf(plane), intArrayOf(rowStride), intArrayOf(4), orientation)

    constructor(
        size: Size, plane0: ByteBuffer?, plane1: ByteBuffer?, plane2: ByteBuffer?,
        rowStride0: Int, rowStride1: Int, rowStride2: Int,
        pixelStride0: Int, pixelStride1: Int, pixelStride2: Int, orientation: Orientation
    ) : this(null, size, listOf(plane0, plane1, plane2), intArrayOf(rowStride0, rowStride1, rowStride2),
        intArrayOf(pixelStride0, pixelStride1, pixelStride2), orientation)

    /** The pixels: the bitmap's copied out, or the first plane. */
    val data: ByteBuffer?
        get() = bitmap?.let { b -> ByteBuffer.allocateDirect(b.byteCount).also { b.copyPixelsToBuffer(it); it.rewind() } }
            ?: planes.firstOrNull()

    data class Orientation(val cameraOrientation: CameraOrientation, val requireMirroring: Boolean, val faceOrientation: Int)
}
