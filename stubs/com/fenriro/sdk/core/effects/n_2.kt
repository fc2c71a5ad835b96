// Stand-in for the engine SDK's quad render parameters: the four corners (x, y) of the area an effect covers.
package com.fenriro.sdk.core.effects

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class n_2 : TranscribeResponse {
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    fun a(): FloatBuffer = quad

    fun c(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        quad.put(floatArrayOf(x0, y0, x1, y1, x2, y2, x3, y3)).rewind()
    }

    override val renderParams: FloatBuffer get() = quad

    override fun provide(): FloatBuffer = quad
}
