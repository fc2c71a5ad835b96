package app.watermark

import com.fenriro.sdk.core.effects.x_2

fun interface WatermarkBuilder {
    fun build(alignment: EffectSettings): x_2?
}
