package videoframe

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffectDrawable
import com.fenriro.sdk.effects.ve.`object`.BitmapRenderer
import java.util.UUID

/**
 * A colour filter over the whole frame: lut is the lookup image read from the file at pathKey,
 * which is also the cache key.
 */
class VideoFrameEffect(
    private val pathKey: String,
    val videoSize: Size,
    private val lut: Bitmap
) : RenderableEffectDrawable {
    override val uuid: UUID = UUID.randomUUID()

    override val type: Int
        get() = 0

    override val cacheKey: String
        get() = pathKey

    override val renderParamsProvider: RenderParamsProvider
        get() = RenderParamsProvider { null }

    override fun createEffectRenderer(size: Size): EffectRenderer = BitmapRenderer(lut, size)
}
