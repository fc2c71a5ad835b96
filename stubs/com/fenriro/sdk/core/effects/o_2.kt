// Stand-in for the engine SDK's provider of an effect's per-frame render parameters.
package com.fenriro.sdk.core.effects

import java.nio.FloatBuffer

fun interface o_2 {
    fun provide(): FloatBuffer?
}

typealias RenderParamsProvider = o_2
