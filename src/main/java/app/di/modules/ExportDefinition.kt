package app.di.modules

import app.timeline2.EffectsProvider
import app.timeline2.createEqualizerProvider
import effects.EffectRegistry
import rt.b_2

internal class ExportDefinition private constructor() : Function2<iu.a_2, fu.a_2, EffectsProvider> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): EffectsProvider {
        // Equalizer effects are read once, when the provider is created, and handed to
        // createEqualizerProvider.
        val equalizerEffects = EffectRegistry.getEqualizerEffects(b_2.b(scope))
        return createEqualizerProvider(equalizerEffects)
    }

    companion object {
        val INSTANCE = ExportDefinition()
    }
}
