package slideshow

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size

class InsideScaler : BaseScaler() {

    override fun computeRect(viewport: Size, bitmap: Bitmap): Rect {
        val resultRect = Rect(0, 0, viewport.width, viewport.height)
        val bitmapRatio = bitmap.height.toFloat() / bitmap.width

        // Thresholds are fixed and ignore the viewport ratio. Below 1.6 and between 16:9 and 2
        // inclusive crop vertically; otherwise horizontally. Exactly 16:9 keeps the full viewport.
        when {
            // image is lower than 16:10
            bitmapRatio < 1.6f -> cropVertically(viewport, bitmapRatio, resultRect)
            // image is lower than 16:9 (1.7777778)
            bitmapRatio < 1.7777778f -> cropHorizontally(viewport, bitmapRatio, resultRect)
            // image is higher than 2:1
            bitmapRatio > 2f -> cropHorizontally(viewport, bitmapRatio, resultRect)
            // crop vertically because ratio is > 16:9 (1.7777778) and <= 2:1
            bitmapRatio > 1.7777778f -> cropVertically(viewport, bitmapRatio, resultRect)
        }

        return resultRect
    }

}
