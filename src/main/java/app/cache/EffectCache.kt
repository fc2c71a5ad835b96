package app.cache

import app.watermark.EffectSettings
import app.watermark.WatermarkBuilder
import com.fenriro.sdk.core.effects.x_2

/** Builds the watermark effect through [loader] once for each placement and keeps it. */
class EffectCache(private val loader: EffectLoader) : WatermarkBuilder {
    private val watermarks = HashMap<EffectSettings, x_2>()

    @Synchronized
    override fun build(alignment: EffectSettings): x_2 =
        watermarks.getOrPut(alignment) { loader.loadWatermark(alignment) }
}
