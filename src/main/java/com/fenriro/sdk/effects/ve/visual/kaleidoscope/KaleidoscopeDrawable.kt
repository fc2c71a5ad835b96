/*
 * Effect drawable backed by the four-quadrant mirror shader renderer.
 */
package com.fenriro.sdk.effects.ve.visual.kaleidoscope

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class KaleidoscopeDrawable : BaseVisualEffectDrawable() {
    /**
     * Builds a new renderer on each call, sized to drawSize.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return KaleidoscopeRenderer(drawSize)
    }
}
