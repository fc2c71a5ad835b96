// Stand-in for the AR engine's player configuration factory (frame size).
package com.fenriro.sdk.effect_player

class c_2(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun a(width: Int, height: Int) = c_2(width, height)
    }
}
