/*
 * Effect drawable backed by the old-film shader renderer.
 */
package com.fenriro.sdk.effects.ve.visual.lumiere

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class LumiereDrawable : BaseVisualEffectDrawable() {
    /**
     * Builds a new renderer on each call, sized to drawSize.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return LumiereRenderer(drawSize)
    }
}
