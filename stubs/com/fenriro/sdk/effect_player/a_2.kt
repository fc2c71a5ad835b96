// Stand-in for the AR engine's effect inspector. Without the engine nothing is known to be used by an effect.
package com.fenriro.sdk.effect_player

object a_2 {
    @JvmStatic
    fun a(path: String): EffectInfo = EffectInfo(path, usesBgSeparation = false, usesTouches = false)

    class EffectInfo(val url: String, val usesBgSeparation: Boolean, val usesTouches: Boolean)
}
