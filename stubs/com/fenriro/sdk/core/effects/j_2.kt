// Stand-in for the engine SDK's effect renderer (the GL program an effect drawable creates for a frame size).
package com.fenriro.sdk.core.effects

interface j_2

typealias EffectRenderer = j_2
