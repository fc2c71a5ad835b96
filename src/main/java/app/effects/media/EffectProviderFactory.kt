package app.effects.media

import app.media.Releasable
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.b_2

/**
 * Resolves effect info to the appropriate [BaseEffectProvider] at runtime.
 */
interface EffectProviderFactory : Releasable {

    /**
     * Returns a non-null provider for any effect info; there is no null result.
     */
    fun createProvider(
        arEffectInfo: b_2,
    ) : BaseEffectProvider

    fun isEffectAvailable(effect: ArEffect): Boolean

}
