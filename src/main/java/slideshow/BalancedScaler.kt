/*
 * Fits the whole bitmap inside the viewport by shrinking the destination rect on one axis, which
 * leaves black bars. E.g. 1920x1080 into 1080x1920 gives top=656 and bottom=1263, so the image
 * spans about 1080x607 pixels.
 */
package slideshow

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size

class BalancedScaler : BaseScaler() {

    override fun computeRect(viewport: Size, bitmap: Bitmap): Rect {
        val resultRect = Rect(0, 0, viewport.width, viewport.height)
        val bitmapRatio = bitmap.height.toFloat() / bitmap.width
        val viewportRatio = viewport.height.toFloat() / viewport.width

        if (bitmapRatio < viewportRatio) {
            cropVertically(viewport, bitmapRatio, resultRect)
        } else if (bitmapRatio > viewportRatio) {
            cropHorizontally(viewport, bitmapRatio, resultRect)
        }

        return resultRect
    }

}
