package slideshow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Size

abstract class BaseScaler : ViewportScaler {

    /**
     * Always returns a new viewport-sized bitmap. When recycle is true the input is freed, so
     * callers must not use it afterwards.
     */
    final override fun scale(viewport: Size, bitmap: Bitmap, recycle: Boolean): Bitmap {
        val scaled = Bitmap.createBitmap(viewport.width, viewport.height, Bitmap.Config.ARGB_8888)

        // Draw picture/video at center of a black canvas
        val canvas = Canvas(scaled)
        // Opaque black fills any area the bitmap rect leaves uncovered.
        canvas.drawARGB(255, 0, 0, 0)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val bitmapRect = computeRect(viewport, bitmap)
        canvas.drawBitmap(bitmap, null, bitmapRect, paint)

        if (recycle) {
            bitmap.recycle()
        }

        return scaled
    }

    /**
     * Crop bitmap vertically at the center
     *
     * @param size resolution to be drawn
     * @param ratio height/width ratio
     * @param rect output [Rect] to be modified
     */
    protected fun cropVertically(size: Size, ratio: Float, rect: Rect) {
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        // Example: 1080x1920 viewport, ratio 1.0 gives distance 420, so top 420 and bottom 1500. A
        // larger ratio makes distance negative and the rect overflows.
        val distance = (height - width * ratio) / 2
        rect.top = distance.toInt()
        rect.bottom = (height - distance).toInt()
    }

    /**
     * Crop bitmap horizontally at the center
     *
     * @param size resolution to be drawn
     * @param ratio height/width ratio
     * @param rect output [Rect] to be modified
     */
    protected fun cropHorizontally(size: Size, ratio: Float, rect: Rect) {
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        // Example: 1080x1920 viewport, ratio 2.0 needs width 960, distance 60, so left 60 and
        // right 1020.
        val distance = (width - height / ratio) / 2
        rect.left = distance.toInt()
        rect.right = (width - distance).toInt()
    }

    /**
     * Computes position of crop [Rect] to put bitmap in canvas with provided
     * [viewport] size.
     */
    abstract fun computeRect(viewport: Size, bitmap: Bitmap): Rect
}
