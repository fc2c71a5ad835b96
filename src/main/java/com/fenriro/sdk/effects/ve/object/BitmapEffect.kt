package com.fenriro.sdk.effects.ve.`object`

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffectDrawable
import com.fenriro.sdk.core.effects.TranscribeResponse
import com.fenriro.sdk.core.effects.n_2
import app.effects2.Provider
import com.fenriro.sdk.effects.ve.PassThroughRenderer
import java.util.UUID

/**
 * A bitmap drawn over the video at the quad its params give.
 */
open class BitmapEffect(
    override val uuid: UUID,
    val bitmap: Bitmap,
    protected val params: TranscribeResponse
) : RenderableEffectDrawable, Provider<RenderableEffectDrawable> {
    override val type: Int
        get() = 2

    override val cacheKey: String
        get() = uuid.toString()

    override val renderParamsProvider: RenderParamsProvider = params

    override fun createEffectRenderer(size: Size): EffectRenderer = BitmapRenderer(bitmap, size)

    /** The export's copy (VisualTimedEffect.provide): its quad is scaled there, the editor's stays as placed. */
    override fun provide(): RenderableEffectDrawable = BitmapEffect(uuid, bitmap, params.copyQuad())
}

/** A quad of its own with the same corners. */
internal fun TranscribeResponse.copyQuad(): n_2 {
    val corners = renderParams?.duplicate()?.apply { rewind() }
    return n_2().apply { corners?.let { a().put(it).rewind() } }
}

/**
 * Samples the bitmap as iChannel0.
 */
class BitmapRenderer(val bitmap: Bitmap, drawSize: Size) : PassThroughRenderer(drawSize)
