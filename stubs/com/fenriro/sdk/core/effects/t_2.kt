// Stand-in for the engine SDK's speed effect drawable; a() is the playback speed factor.
package com.fenriro.sdk.core.effects

interface t_2 : h_2 {
    fun a(): Float
}
