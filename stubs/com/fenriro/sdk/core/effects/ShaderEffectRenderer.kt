// Stand-in for the engine SDK's GLES3 quad renderer of one shader pair. The stand-in renders nothing; it holds the program sources.
package com.fenriro.sdk.core.effects

import android.util.Size

open class ShaderEffectRenderer(val vertexShader: String, val fragmentShader: String, val size: Size) : j_2

typealias d_2 = ShaderEffectRenderer
