package app.utils

import android.graphics.Bitmap

object ImageUtils {

    /**
     * A mutable ARGB_8888 copy, owned by the caller rather than by the image loader's pool.
     */
    fun prepareBitmap(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
}
