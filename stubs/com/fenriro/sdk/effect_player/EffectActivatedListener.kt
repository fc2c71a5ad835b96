// Stand-in for the AR engine's effect-activated callback.
package com.fenriro.sdk.effect_player

fun interface EffectActivatedListener {
    fun onEffectActivated(effectName: String)
}
