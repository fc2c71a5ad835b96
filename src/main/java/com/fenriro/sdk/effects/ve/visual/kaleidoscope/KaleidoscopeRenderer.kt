/*
 * Mirrors the frame into four quadrants. The fragment shader doubles the pass-through texture
 * coordinate, wraps it with fract, and flips x in the right half and y where y < 0.5.
 */
package com.fenriro.sdk.effects.ve.visual.kaleidoscope

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffectRenderer

/**
 * Example: st (0.6, 0.3) gives fract (0.2, 0.6), and the flips turn it into the sample point (0.8,
 * 0.4).
 */
class KaleidoscopeRenderer(drawSize: Size) : ShaderEffectRenderer(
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
        vec2 st = texCoordVarying;
        vec2 uv = fract(st * 2.0);
        
        uv.x = st.x > 0.5 ? 1.0 - uv.x : uv.x;
        uv.y = st.y < 0.5 ? 1.0 - uv.y : uv.y;

        frag_color = texture(iChannel0, uv);
    }
""",
    drawSize
)
