/*
 * Slide transition built from a pass-through vertex shader and a fragment shader from buildShader.
 * The fragment shader's horizontal shift direction is +1 when toLeft is true and -1 otherwise.
 */
package effects.transition

import android.util.Size

import com.fenriro.sdk.core.effects.d_2

class SlideTransitionEffect(
    toLeft: Boolean,
    durationSec: Int,
    preferredSize: Size
) : d_2(
    "#version 300 es\n" +
            "    in vec4 position;\n" +
            "    in vec2 texCoord;\n" +
            "    out vec2 texCoordVarying;\n" +
            "\n" +
            "    void main()\n" +
            "    {\n" +
            "        gl_Position = position;\n" +
            "        texCoordVarying = texCoord;\n" +
            "    }\n",
    buildShader(
        direction = if (toLeft) 1 else -1,
        durationSec = durationSec
    ),
    preferredSize
)
