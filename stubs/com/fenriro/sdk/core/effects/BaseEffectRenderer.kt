// Stand-in for the engine SDK's time-driven shader renderer (uniform iTime); renders nothing, like ShaderEffectRenderer.
package com.fenriro.sdk.core.effects

import android.util.Size

open class BaseEffectRenderer(vertexShader: String, fragmentShader: String, size: Size) :
    ShaderEffectRenderer(vertexShader, fragmentShader, size)
