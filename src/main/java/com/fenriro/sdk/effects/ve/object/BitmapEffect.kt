package com.fenriro.sdk.effects.ve.`object`

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffectDrawable
import com.fenriro.sdk.core.effects.TranscribeResponse
import com.fenriro.sdk.effects.ve.PassThroughRenderer
import java.util.UUID

/**
 * A bitmap drawn over the video at the quad its params give.
 */
open class BitmapEffect(
    override val uuid: UUID,
    val bitmap: Bitmap,
    params: TranscribeResponse
) : RenderableEffectDrawable {
    override val type: Int
        get() = 2

    override val cacheKey: String
        get() = uuid.toString()

    override val renderParamsProvider: RenderParamsProvider = params

    override fun createEffectRenderer(size: Size): EffectRenderer = BitmapRenderer(bitmap, size)
}

/**
 * Samples the bitmap as iChannel0.
 */
class BitmapRenderer(val bitmap: Bitmap, drawSize: Size) : PassThroughRenderer(drawSize)
