/*
 * Uploads an in-memory bitmap to a GL texture, scaling it only when its size differs from the
 * video size.
 */
package slideshow

import android.graphics.Bitmap
import android.util.Size
import app.gl.GlUtils

class BitmapSlide(
    private val slide: Bitmap,
    private val videoSize: Size,
) : SlideLoader {

    override fun measureSlide(textureID: Int, scaler: ViewportScaler): Size {
        if (slide.width == videoSize.width && slide.height == videoSize.height) {
            GlUtils.loadTexture(
                textureID = textureID,
                image = slide,
                recycle = false
            )
        } else {
            // The scaler is told not to recycle the caller's bitmap, and only the scaled copy is
            // marked for recycling. The returned size is always the original slide's.
            GlUtils.loadTexture(
                textureID = textureID,
                image = scaler.scale(videoSize, slide, false),
                recycle = true
            )
        }

        return Size(slide.width, slide.height)
    }
}
