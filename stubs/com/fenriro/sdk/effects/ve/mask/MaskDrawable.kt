// Stand-in for the engine SDK's face-AR mask drawable (effect type 4), known by its mask name.
package com.fenriro.sdk.effects.ve.mask

import com.fenriro.sdk.core.effects.VisualEffectDrawable

interface MaskDrawable : VisualEffectDrawable {
    val name: String
}
