/*
 * Supplies a TVFoamRenderer built for the requested draw size whenever the base drawable asks for
 * its effect renderer.
 */
package com.fenriro.sdk.effects.ve.visual.tvfoam

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class TVFoamDrawable : BaseVisualEffectDrawable() {

    override fun createEffectRenderer(drawSize: Size): EffectRenderer = TVFoamRenderer(drawSize)
}
