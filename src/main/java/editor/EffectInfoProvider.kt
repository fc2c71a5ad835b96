/*
 * Supplies the slide source with an info object built from the effect's URI.
 */
package editor

import com.fenriro.sdk.core.effects.SlideSource
import com.fenriro.sdk.core.effects.b_2 as EffectInfo

class EffectInfoProvider(private val effect: com.fenriro.sdk.alvevo.data.source.model.ArEffect) : SlideSource<EffectInfo> {
    override fun provide(): EffectInfo {
        return EffectInfo(effect.uri)
    }
}
