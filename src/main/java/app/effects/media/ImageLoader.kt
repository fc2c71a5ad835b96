/*
 * Declares image loading into an ImageView: plain loads with placeholders, circle crop, corner
 * radius, cache skipping and a timeout; fixed-size loads; and thumbnails with ready and failure
 * callbacks.
 */
package app.effects.media

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

interface ImageLoader {
    fun loadInto(
        view: ImageView,
        url: Uri,
        onSuccess: (Drawable) -> Unit,
    )

    /**
     * Returns the bitmap directly instead of through a callback; null means no bitmap was
     * produced.
     */
    fun loadBitmap(uri: Uri, skipCache: Boolean): Bitmap?

    fun loadImage(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int? = null,
        errorPlaceholderRes: Int? = null,
        isCircle: Boolean = false,
        cornerRadiusPx: Int = 0,
        skipCache: Boolean = false,
        timeoutMs: Int = 0,
    )

    fun loadImageSized(
        view: ImageView,
        url: Uri,
        applyCircleCrop: Boolean,
        width: Int,
        height: Int,
    )

    fun loadThumbnail(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int? = null,
        errorPlaceholderRes: Int? = null,
        isCircle: Boolean = false,
        cornerRadiusPx: Int = 0,
        onResourceReady: (Drawable) -> Unit = {},
        onFailed: () -> Unit = {},
    )
}
