/*
 * Multiplies eight render parameters by one factor; the extension scales the drawable's n_2
 * provider in place and returns it, or null for other providers.
 */
package app.export

import com.fenriro.sdk.core.effects.n_2
import effect.timeline.VisualTimedEffect
import java.nio.FloatBuffer

fun VisualTimedEffect.scaleEffectRenderParams(scale: Float): n_2? =
    (this.drawable.renderParamsProvider as? n_2)?.let { renderParams ->
        scaleRenderParamsBuffer(renderParams, scale)
        renderParams
    }

fun scaleRenderParamsBuffer(renderParams: n_2, scale: Float) {
    val buffer: FloatBuffer = renderParams.a()
    // Values are copied out and the buffer rewound before scaling; with scale 0.5, 200 becomes
    // 100.
    val scaledBufferValues: List<Float> = FloatArray(buffer.capacity()).apply {
        buffer.get(this)
        buffer.rewind()
    }.map {
        it * scale
    }
    renderParams.c(
        scaledBufferValues[0],
        scaledBufferValues[1],
        scaledBufferValues[2],
        scaledBufferValues[3],
        scaledBufferValues[4],
        scaledBufferValues[5],
        scaledBufferValues[6],
        scaledBufferValues[7]
    )
}
