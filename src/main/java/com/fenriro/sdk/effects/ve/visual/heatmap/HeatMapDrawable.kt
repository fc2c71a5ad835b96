/*
 * Effect drawable backed by the heat-map shader renderer.
 */
package com.fenriro.sdk.effects.ve.visual.heatmap

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class HeatMapDrawable : BaseVisualEffectDrawable() {
    /**
     * Builds a new renderer on each call, sized to drawSize.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return HeatMapRenderer(drawSize)
    }
}
