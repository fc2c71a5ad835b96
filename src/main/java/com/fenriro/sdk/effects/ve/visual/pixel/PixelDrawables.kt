/*
 * Two visual effects with identical code, each building a new PassThroughRenderer per draw size;
 * being separate classes gives them different cache keys.
 */
package com.fenriro.sdk.effects.ve.visual.pixel

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.PassThroughRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class PixelDynamicDrawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PassThroughRenderer(drawSize)
}

class PixelStaticDrawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PassThroughRenderer(drawSize)
}
