/*
 * A visual effect whose renderer is a new PassThroughRenderer for each draw size; type, keys and
 * params come from BaseVisualEffectDrawable.
 */
package com.fenriro.sdk.effects.ve.visual.transition

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.PassThroughRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class Transition1Drawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PassThroughRenderer(drawSize)
}
