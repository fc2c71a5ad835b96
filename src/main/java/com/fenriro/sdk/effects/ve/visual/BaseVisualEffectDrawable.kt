/*
 * Shared defaults for visual effects, so a subclass only has to supply its renderer.
 */
package com.fenriro.sdk.effects.ve.visual

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import java.util.UUID

abstract class BaseVisualEffectDrawable : VisualEffectDrawable {

    override val type: Int
        get() = 1

    /**
     * Keyed by the concrete class name, so all instances of one subclass share a cache key.
     */
    override val cacheKey: String
        get() = this::class.java.name

    /**
     * A new random id per instance, unlike the cache key.
     */
    override val uuid: UUID = UUID.randomUUID()

    /**
     * No render params: each read returns a new provider that yields null.
     */
    override val renderParamsProvider: RenderParamsProvider
        get() = RenderParamsProvider { null }

    abstract override fun createEffectRenderer(drawSize: Size): EffectRenderer
}
