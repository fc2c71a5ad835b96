package com.fenriro.sdk.effects.ve

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffectRenderer

/**
 * Draws the input frame (iChannel0) unchanged over the quad.
 */
open class PassThroughRenderer(drawSize: Size) : ShaderEffectRenderer(
    """#version 300 es
    in vec4 position;
    in vec2 texCoord;
    out vec2 texCoordVarying;

    void main()
    {
        gl_Position = position;
        texCoordVarying = texCoord;
    }
""",
    """#version 300 es
    precision highp float;
    in vec2 texCoordVarying;
    uniform sampler2D iChannel0;

    out vec4 frag_color;

    void main()
    {
        frag_color = texture(iChannel0, texCoordVarying);
    }
""",
    drawSize
)
