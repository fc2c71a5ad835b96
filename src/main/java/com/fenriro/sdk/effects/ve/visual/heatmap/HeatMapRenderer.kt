/*
 * Recolours each frame as a heat map on the GPU, and the class only hands a GLSL ES 3.00 vertex
 * shader, a fragment shader and the draw size to ShaderEffectRenderer. The vertex stage passes
 * position and texture coordinate straight through. The fragment stage samples iChannel0 with red
 * and blue swapped, replaces dark pixels with a fixed violet and overlays a red gradient along y.
 * It then swaps the channels back and keeps the source alpha.
 */
package com.fenriro.sdk.effects.ve.visual.heatmap

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffectRenderer

/**
 * A pixel whose swizzled red (the source blue) is below 0.3765 becomes (0.3765, 0, 1), so swizzled
 * red never enters the overlay below 0.3765. The overlay blends red with 1 - y³ and green and blue
 * with 0, so those two go to 0 below 0.5 and to 2·base - 1 above. For example, at y = 0.5 the
 * blend red is 0.875, and a base red of 0.6 becomes 1 - 2 × 0.4 × 0.125 = 0.9.
 */
class HeatMapRenderer(drawSize: Size) : ShaderEffectRenderer(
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

    float blendOverlay(float base, float blend)
    {
        return base < 0.5 ? (2.0 * base * blend) : (1.0 - 2.0 * (1.0 - base) *( 1.0 - blend));
    }

    vec3 blendOverlay(vec3 base, vec3 blend)
    {
        return vec3(blendOverlay(base.r, blend.r), blendOverlay(base.g, blend.g), blendOverlay(base.b, blend.b));
    }

    vec3 blend_lighter(vec3 a, vec3 b)
    {
        return a.r < b.r ? b : a;
    }

    float blend_subtract(float a, float b)
    {
        return max(a - b, 0.0);
    }

    vec3 blend_subtract(vec3 a, vec3 b)
    {
        return vec3(blend_subtract(a.r, b.r), blend_subtract(a.g, b.g), blend_subtract(a.b, b.b));
    }

    float easeInCirc(float t)
    {
        return 1.0 - sqrt(1.0 - (t * t));
    }

    float easeOutQuintic(float t)
    {
        float f = (t - 1.0);
        return f * f * f * f * f + 1.0;
    }

    float easeInQuad(float t)
    {
        return t * t;
    }

    float easeInCubic(float t)
    {
        return t * t * t;
    }

    float easeInSin(float t)
    {
        return sin((t - 1.0) * 1.57079632679) + 1.0;
    }

    vec4 texSub(float y)
    {
        return vec4(1.0 - y, 0.0, 0.0, 1.0);
    }

    vec4 texLight()
    {
        return vec4(0.3765, 0.0, 1.0, 1.0);
    }

    void main()
    {
        vec4 bg_color = texture(iChannel0, texCoordVarying).bgra;
        
        vec4 tex_color2 = texLight();
        vec4 tex_color3 = texSub(easeInCubic(texCoordVarying.y));

        vec3 color2 = blend_lighter(bg_color.rgb, tex_color2.rgb);

        vec3 color3 = blendOverlay(color2, tex_color3.rgb);
        
        frag_color = vec4(color3.bgr, bg_color.a);
    }
""",
    drawSize
)
