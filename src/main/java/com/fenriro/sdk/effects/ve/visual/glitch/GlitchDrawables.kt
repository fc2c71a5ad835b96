/*
 * Three visual effects with identical code: each builds a new PassThroughRenderer at the draw size
 * and inherits type, keys and params from BaseVisualEffectDrawable.
 */
package com.fenriro.sdk.effects.ve.visual.glitch

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.PassThroughRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

/**
 * Keeping these as separate classes matters, because the base cache key is the class name.
 */
class GlitchDrawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PassThroughRenderer(drawSize)
}

class Glitch2Drawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PassThroughRenderer(drawSize)
}

class Glitch3Drawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PassThroughRenderer(drawSize)
}
