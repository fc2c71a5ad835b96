/*
 * Fills the viewport by widening the destination rect past its edges, so the overflow is clipped.
 * E.g. 1920x1080 into 1080x1920 gives left=-1166 and right=2246, so only the middle of the image
 * shows. Equal ratios keep the full rect.
 */
package slideshow

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size

class OutsideScaler : BaseScaler() {

    override fun computeRect(viewport: Size, bitmap: Bitmap): Rect {
        val resultRect = Rect(0, 0, viewport.width, viewport.height)
        val bitmapRatio = bitmap.height.toFloat() / bitmap.width
        val viewportRatio = viewport.height.toFloat() / viewport.width

        if (bitmapRatio < viewportRatio) {
            cropHorizontally(viewport, bitmapRatio, resultRect)
        } else if (bitmapRatio > viewportRatio) {
            cropVertically(viewport, bitmapRatio, resultRect)
        }

        return resultRect
    }

}
