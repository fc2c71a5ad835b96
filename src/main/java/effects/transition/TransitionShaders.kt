/*
 * Generates GLSL ES 3.0 fragment source that samples a slightly zoomed texture with a horizontal
 * offset, which moves toward zero as iTime runs up to durationSec.
 */
package effects.transition

internal fun buildShader(direction: Int, durationSec: Int, shiftPercent: Int = 5): String {
    // With shiftPercent 5, shiftMax is 0.05. Over durationSec, x goes from -0.05 to 0 for
    // direction 1, or from 0.05 to 0 otherwise, and uv is scaled toward the center by 1/1.05.
    return """#version 300 es
    precision highp float;

    uniform float iTime;
    uniform sampler2D iChannel0;

    in vec2 texCoordVarying;
    out vec4 frag_color;

    void main()
    {
    
        float timeShift = $durationSec.0;
        float directionMove = $direction.0;
        float shiftMax = $shiftPercent.0 / 100.0;
        float pos = iTime / timeShift * shiftMax;
        float x = directionMove > 0.0 ? pos - shiftMax : shiftMax - pos;
        vec2 shift = vec2(x / 2.0, 0.0);
        vec2 uv = (texCoordVarying - 0.5) / (1.0 + shiftMax) + 0.5;
        frag_color = texture(iChannel0, uv + shift);
    }
"""
}
