/*
 * Effect drawable backed by the aspect-aware kaleidoscope shader renderer.
 */
package com.fenriro.sdk.effects.ve.visual.kaleidoscope

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class DSLRKaleidoscopeDrawable : BaseVisualEffectDrawable() {
    /**
     * Builds a new renderer on each call, sized to drawSize.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return DSLRKaleidoscopeRenderer(drawSize)
    }
}
