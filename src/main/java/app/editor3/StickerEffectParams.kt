/*
 * Builds sticker effect parameters from a list item view, reading a GifDrawable and a Sticker
 * stored as view tags.
 */
package app.editor3

import android.view.View
import resources.R.dimen as DimenRes
import resources.R.id as DraftIds
import com.bumptech.glide.load.resource.gif.GifDrawable
import java.nio.ByteBuffer
import kotlin.math.roundToInt

data class StickerEffectParams(
    val stickerBuffer: ByteBuffer,
    val width: Int,
    val height: Int,
    val hiResUrl: String,
    val title: String,
    val id: String,
) {
    companion object Factory {
        fun fromView(view: View): StickerEffectParams? {
            // Width is the stickerItemSize dimension in pixels, or 0 without a context.
            val itemSize = view.context?.let { context ->
                context.resources.getDimensionPixelSize(DimenRes.stickerItemSize)
            } ?: 0
            // Returns null when either tag is missing or of another type.
            val gifDrawable = view.getTag(DraftIds.gifDrawableTag) as? GifDrawable ?: return null
            val sticker = view.getTag(DraftIds.stickerTag) as? Sticker ?: return null
            // Height keeps the GIF's ratio: a 200 px item with a 400x200 GIF gives 200 / 2.0 =
            // 100.
            return StickerEffectParams(
                stickerBuffer = gifDrawable.getBuffer(),
                width = itemSize,
                height = (itemSize / (gifDrawable.intrinsicWidth / gifDrawable.intrinsicHeight.toDouble())).roundToInt(),
                hiResUrl = sticker.originalUrl,
                title = sticker.title,
                id = sticker.id,
            )
        }
    }
}
