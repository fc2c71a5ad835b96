// Stand-in for the engine SDK's loader of the watermark effect it ships in libnative-ve-sdk's
// assets. Those cannot be had, so loading refuses: no watermark-free output comes from here.
package app.cache

import android.content.Context
import app.watermark.EffectSettings
import com.fenriro.sdk.core.effects.x_2

class EffectLoader(private val context: Context) {
    fun loadWatermark(settings: EffectSettings): x_2 =
        throw UnsupportedOperationException("The engine's watermark effect is not available")
}
