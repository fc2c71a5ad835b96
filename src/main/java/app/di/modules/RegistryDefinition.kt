package app.di.modules

import app.captions3.EffectFinder

internal class RegistryDefinition : Function2<iu.a_2, fu.a_2, EffectFinder> {
    /**
     * Needs no dependencies; each call makes a new EffectFinder.
     */
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): EffectFinder {
        return EffectFinder()
    }

    companion object {
        val INSTANCE = RegistryDefinition()
    }
}
