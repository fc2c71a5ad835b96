// Stand-in for the AR engine's touch input; it keeps the touches that are down.
package com.fenriro.sdk.effect_player

import com.fenriro.sdk.types.Touch

class InputManager {
    val touches = HashMap<Long, Touch>()

    fun onTouchesBegan(t: HashMap<Long, Touch>) = touches.putAll(t)
    fun onTouchesMoved(t: HashMap<Long, Touch>) = touches.putAll(t)
    fun onTouchesEnded(t: HashMap<Long, Touch>) { touches.keys.removeAll(t.keys) }
    fun onTouchesCancelled(t: HashMap<Long, Touch>) { touches.keys.removeAll(t.keys) }
}
