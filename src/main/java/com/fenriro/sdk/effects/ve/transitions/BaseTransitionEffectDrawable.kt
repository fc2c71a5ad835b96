/*
 * Base for transition drawables. It fixes the type at 8, uses the concrete class name as the cache
 * key, and supplies a params provider that returns null. Subclasses build the renderer for a given
 * size.
 */
package com.fenriro.sdk.effects.ve.transitions

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffectDrawable
import java.util.UUID

abstract class BaseTransitionEffectDrawable(
    protected val durationSec: Float
) : RenderableEffectDrawable {

    override val type: Int
        get() = 8

    override val cacheKey: String
        get() = this::class.java.name

    /**
     * Set once for each instance, so two drawables of one class share a cache key but have
     * different UUIDs.
     */
    override val uuid: UUID = UUID.randomUUID()

    override val renderParamsProvider: RenderParamsProvider
        get() = RenderParamsProvider { null }

    abstract override fun createEffectRenderer(size: Size): EffectRenderer
}
