/*
 * Koin definition that reads the equalizer effects from EffectRegistry using the scope's Android
 * context and wraps them with createEqualizerProvider into an EffectsProvider. androidContext()
 * throws if Koin was started without an Android context.
 */
package app.di.modules

import app.timeline2.EffectsProvider
import app.timeline2.createEqualizerProvider
import effects.EffectRegistry
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ExportDefinition private constructor() : Function2<Scope, ParametersHolder, EffectsProvider> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): EffectsProvider {
        val equalizerEffects = EffectRegistry.getEqualizerEffects(scope.androidContext())
        return createEqualizerProvider(equalizerEffects)
    }

    companion object {
        val INSTANCE = ExportDefinition()
    }
}
