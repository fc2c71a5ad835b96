// Stand-in for the engine SDK's camera frame description handed to the effect player.
package com.fenriro.sdk.core.params

import android.graphics.Bitmap
import java.nio.ByteBuffer

class FullImageDataParams(
    val type: a_2,
    val width: Int,
    val height: Int,
    val cameraOrientation: CameraOrientation,
    val isRequireMirroring: Boolean,
    val faceOrientation: Int,
    val pixelFormat: Int = 0,
    val image: Bitmap? = null,
    val plane0: ByteBuffer? = null,
    val plane1: ByteBuffer? = null,
    val plane2: ByteBuffer? = null,
    val rowStride0: Int = 0,
    val rowStride1: Int = 0,
    val rowStride2: Int = 0,
    val pixelStride0: Int = 0,
    val pixelStride1: Int = 0,
    val pixelStride2: Int = 0
) {
    enum class a_2 { PUSH_FRAME, PLAY_VIDEO, HQ_PHOTO }
}
