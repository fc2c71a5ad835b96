// Stand-in for the AR engine's native object recycler: it releases the player it is given.
package com.fenriro.sdk

import com.fenriro.sdk.effect_player.EffectPlayer

object Recycler {
    @JvmStatic
    fun recycle(player: EffectPlayer) = player.release()
}
