// Stand-in for the AR engine's player factory.
package com.fenriro.sdk.effect_player

object b_2 {
    @JvmStatic
    fun a(configuration: c_2): EffectPlayer? = EffectPlayer(configuration)
}
