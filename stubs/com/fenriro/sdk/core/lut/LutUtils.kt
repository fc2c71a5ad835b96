// Stand-in for the engine SDK's LUT helper: the side of the colour cube a LUT image holds, 0 if none.
package com.fenriro.sdk.core.lut

import kotlin.math.cbrt
import kotlin.math.roundToInt

object LutUtils {
    @JvmStatic
    fun a(width: Int, height: Int): Int {
        val size = cbrt(width.toDouble() * height).roundToInt()
        return if (size > 1 && size * size * size == width * height) size else 0
    }
}
