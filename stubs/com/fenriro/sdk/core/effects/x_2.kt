// Stand-in for the engine SDK's renderable effect drawable (visual effects, transitions, masks).
package com.fenriro.sdk.core.effects

import android.util.Size

interface x_2 : h_2 {
    val cacheKey: String
    val renderParamsProvider: o_2
    fun createEffectRenderer(size: Size): j_2
}

typealias RenderableEffectDrawable = x_2
typealias VisualEffectDrawable = x_2
typealias RenderParamsEffect = x_2
