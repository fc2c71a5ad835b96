/*
 * Holds a transition length in seconds and returns a fresh PassThroughRenderer for each requested
 * draw size; nothing else is overridden here.
 */
package com.fenriro.sdk.effects.ve.transitions.scrollright

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.PassThroughRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable

class ScrollRightTransitionDrawable(durationSec: Float) : BaseTransitionEffectDrawable(durationSec) {
    override fun createEffectRenderer(size: Size): EffectRenderer = PassThroughRenderer(size)
}
