package app.gl

import android.opengl.GLES20
import android.util.Size
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A GL viewport rectangle, in pixels of the surface drawn to.
 */
class Viewport(var x: Int = 0, var y: Int = 0, var width: Int = 0, var height: Int = 0) {

    constructor(width: Int, height: Int) : this(0, 0, width, height)

    constructor(size: Size) : this(0, 0, size.width, size.height)

    fun set(x: Int, y: Int, width: Int, height: Int) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    fun apply() = GLES20.glViewport(x, y, width, height)

    companion object {
        /** The whole content inside the surface, centred: bars where the ratios differ. */
        @JvmStatic
        fun fitInside(viewport: Viewport, surfaceWidth: Int, surfaceHeight: Int, contentWidth: Int, contentHeight: Int) =
            scaleCentered(viewport, surfaceWidth, surfaceHeight, contentWidth, contentHeight,
                min(surfaceWidth.toFloat() / contentWidth, surfaceHeight.toFloat() / contentHeight))

        /** The content as tall as the surface, centred across; sides may be cut off. */
        @JvmStatic
        fun fitByHeight(viewport: Viewport, surfaceWidth: Int, surfaceHeight: Int, contentWidth: Int, contentHeight: Int) =
            scaleCentered(viewport, surfaceWidth, surfaceHeight, contentWidth, contentHeight,
                surfaceHeight.toFloat() / contentHeight)

        /** The content covering the whole surface, centred; what overflows is cut off. */
        @JvmStatic
        fun update(viewport: Viewport, surfaceWidth: Int, surfaceHeight: Int, contentWidth: Int, contentHeight: Int) =
            scaleCentered(viewport, surfaceWidth, surfaceHeight, contentWidth, contentHeight,
                max(surfaceWidth.toFloat() / contentWidth, surfaceHeight.toFloat() / contentHeight))

        private fun scaleCentered(
            viewport: Viewport, surfaceWidth: Int, surfaceHeight: Int, contentWidth: Int, contentHeight: Int, scale: Float,
        ) {
            val width = (contentWidth * scale).roundToInt()
            val height = (contentHeight * scale).roundToInt()
            viewport.set((surfaceWidth - width) / 2, (surfaceHeight - height) / 2, width, height)
        }
    }
}
