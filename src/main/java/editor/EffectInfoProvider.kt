package editor

import com.fenriro.sdk.core.effects.SlideSource
import r4.EffectInfo

class EffectInfoProvider(private val effect: com.fenriro.sdk.core.effects.Effect) : SlideSource<EffectInfo> {
    /**
     * Effect info is built only from the effect's URI.
     */
    override fun provide(): EffectInfo {
        return EffectInfo(effect.uri)
    }
}
