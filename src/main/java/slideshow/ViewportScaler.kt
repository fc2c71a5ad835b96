package slideshow

import android.graphics.Bitmap
import android.util.Size

/**
 * The bitmap is drawn centred on a new viewport-sized canvas.
 */
interface ViewportScaler {

    /**
     * Scale [bitmap] to [viewport] size with different scale mode.
     * [Bitmap] is drawn at the center of canvas [Bitmap].
     */
    fun scale(viewport: Size, bitmap: Bitmap, recycle: Boolean): Bitmap

}
