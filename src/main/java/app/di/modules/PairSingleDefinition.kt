package app.di.modules

import app.camera.CameraEffectsSource
import app.camera.EffectPair
import app.camera.EffectsLoader

/**
 * arSource comes from CameraEffectsSource and mediaSource from EffectsLoader; params go unused.
 */
object PairSingleDefinition : qp.p_2<iu.a_2, fu.a_2, EffectPair> {
    override fun invoke(scope: iu.a_2, params: fu.a_2): EffectPair {
        return EffectPair(
            arSource = scope.c(CameraEffectsSource::class),
            mediaSource = scope.c(EffectsLoader::class),
        )
    }
}
