// Stand-in for the engine SDK's named effect drawable: an effect that carries the name reported to analytics.
package com.fenriro.sdk.core.effects

interface y_2 : h_2 {
    val name: String?
}
