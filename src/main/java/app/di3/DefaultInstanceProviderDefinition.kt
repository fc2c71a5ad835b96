/*
 * Supplies the TrackListProvider binding by delegating to the createEffectEditor factory function,
 * without using anything from the Koin scope or parameters.
 */
package app.di3

import app.editor4.createEffectEditor
import app.editor4.TrackListProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultInstanceProviderDefinition : Function2<Scope, ParametersHolder, TrackListProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrackListProvider {
        return createEffectEditor()
    }
}
