/*
 * Combines the scope's CameraEffectsSource, as arSource, and its EffectsLoader, as mediaSource,
 * into one EffectPair, so both effect sources come from a single definition.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.camera.CameraEffectsSource
import app.camera.EffectPair
import app.camera.EffectsLoader

object PairSingleDefinition : Function2<Scope, ParametersHolder, EffectPair> {
    override fun invoke(scope: Scope, params: ParametersHolder): EffectPair {
        return EffectPair(
            arSource = scope.get(CameraEffectsSource::class),
            mediaSource = scope.get(EffectsLoader::class),
        )
    }
}
