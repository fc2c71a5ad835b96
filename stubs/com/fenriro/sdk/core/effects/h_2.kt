// Stand-in for the engine SDK's effect drawable base: an effect instance with its id and kind.
package com.fenriro.sdk.core.effects

import java.util.UUID

interface h_2 {
    val uuid: UUID
    val type: Int
}

typealias EffectDrawable = h_2
typealias Effect2 = h_2
typealias Effect = h_2
