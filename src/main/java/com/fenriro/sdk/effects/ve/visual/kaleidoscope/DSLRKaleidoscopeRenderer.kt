/*
 * Builds a tiled kaleidoscope inside a circular mask. The class hands ShaderEffectRenderer a
 * vertex shader that derives texture coordinates from clip-space position as xy * 0.5 + 0.5, and a
 * fragment shader that reads iChannel0 and iResolution. The fragment stage tiles the frame four
 * times along each axis in aspect-corrected square cells. It keeps a central diamond of each cell
 * as sampled and fills the rest of the cell with a copy shifted by half a cell.
 */
package com.fenriro.sdk.effects.ve.visual.kaleidoscope

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffectRenderer

/**
 * step_cond is 1 when width <= height, and aspect is the long side over the short side. An
 * iResolution of 1920×1080 gives an aspect of 1.778 and cells 0.5625 wide by 1 high, about 7.1
 * across and 4 down, each offset by 0.219 so it samples the centred square. The diamond is solid
 * while |x| + |y| < 0.833 and fades out by 1.111. Pixels farther than 1.1 from the centre,
 * measured with the short side spanning -1..1, turn black.
 */
class DSLRKaleidoscopeRenderer(drawSize: Size) : ShaderEffectRenderer(
    """#version 300 es

    in vec3 position;
    out vec2 v_tex_coord;
    void main()
    {
        
        gl_Position = vec4(position, 1.0);
        v_tex_coord = gl_Position.xy * 0.5 + 0.5;
    }
""",
    """#version 300 es
    precision highp float;

    in vec2 v_tex_coord;
    uniform sampler2D iChannel0;
    uniform vec2 iResolution;

    out vec4 frag_color;

    float box(vec2 st, vec2 size)
    {
        size = 0.5 - size * 0.5;
        vec2 uv = step(size, st) * step(size, 1.0 - st);
        return uv.x * uv.y;
    }


    float circle(vec2 uv, float r)
    {
        float l = length(uv);
        return smoothstep(l - 0.1, l + 0.1, r);
    }


    float rhombus(vec2 uv, float r)
    {
        //r = r / sqrt(2.0);
        //vec2 xy = abs(0.0 - uv);
        
        //r = mix(r * 0.98, r, step(0.01, xy.x) * step(0.01, xy.y));
        return 1.0 - smoothstep(1.5, 2.0, abs((uv.x) / r) + abs((uv.y) / r));
    }


    void main()
    {
        float step_cond = step(iResolution.x, iResolution.y);
        vec2 uv = v_tex_coord;

        float aspect = mix(iResolution.x / iResolution.y, iResolution.y / iResolution.x, step_cond);
        
        vec2 dxdy = mix(vec2(1.0 / aspect, 1.0), vec2(1.0, 1.0  / aspect), step_cond);
        
        float is_circle = circle((uv * 2.0 - 1.0) * mix(vec2(aspect, 1.0), vec2(1.0, aspect), step_cond), 1.0);
        
        uv *= 4.0;
        vec2 iuv = floor(uv / dxdy);
        uv = mod(uv, dxdy) + (1.0 - dxdy) * 0.5;
        
        vec2 st = uv * 2.0 - 1.0;
        st *= mix(vec2(aspect, 1.0), vec2(1.0, aspect), step_cond);
        
        float is_rhombus = rhombus(st * 0.9, 0.5);
        float is_edge_box = box(uv, dxdy * (1.0 - step(0.9999, is_rhombus)));

        vec3 may_be_mix = texture(iChannel0, uv).rgb;
        
        uv = mix(uv, uv - dxdy * (step(0.5, uv) - 0.5), is_edge_box);
        vec3 col = texture(iChannel0, uv).rgb;
        
        col = mix(col, may_be_mix, is_rhombus);
        
        float cond = (is_edge_box + step(0.9999, is_rhombus)) * is_circle;

        frag_color = vec4(col * cond,  1.0);
    }
""",
    drawSize
)
