/*
 * A BitmapEffect of effect type 6 whose renderer gets the bitmap scaled to a fixed square.
 */
package square

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.TranscribeResponse
import com.fenriro.sdk.effects.ve.`object`.BitmapEffect
import com.fenriro.sdk.effects.ve.`object`.BitmapRenderer
import com.fenriro.sdk.effects.ve.`object`.copyQuad
import java.util.UUID

/**
 * A bitmap drawn as a squareSize × squareSize square (the blur editor's masks).
 */
class SquareBitmapEffect(
    uuid: UUID,
    bitmap: Bitmap,
    params: TranscribeResponse,
    private val squareSize: Int
) : BitmapEffect(uuid, bitmap, params) {
    override val type: Int
        get() = 6

    /**
     * Scales the bitmap again, with filtering, on every call; the renderer also gets the output
     * size.
     */
    override fun createEffectRenderer(size: Size): EffectRenderer =
        BitmapRenderer(Bitmap.createScaledBitmap(bitmap, squareSize, squareSize, true), size)

    /**
     * The copy keeps uuid, bitmap and squareSize, and its params are run through copyQuad.
     */
    override fun provide() = SquareBitmapEffect(uuid, bitmap, params.copyQuad(), squareSize)
}
