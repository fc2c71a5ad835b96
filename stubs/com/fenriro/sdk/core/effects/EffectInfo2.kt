// Stand-in for the engine SDK's AR effect info under its other name.
package com.fenriro.sdk.core.effects

typealias EffectInfo2 = b_2
