/*
 * Builds the AnalyticsTracker.EventMapper as a CameraEffectsEventMapper whose two collaborators,
 * the EffectsStore and the AspectsProvider, are resolved from the Koin scope each time invoke
 * runs.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import analytics.AnalyticsTracker
import editor.analytics.CameraEffectsEventMapper
import app.aspects.AspectsProvider
import app.draft2.EffectsStore

object CameraEffectsEventMapperDefinition : Function2<Scope, ParametersHolder, AnalyticsTracker.EventMapper> {

    override fun invoke(scope: Scope, params: ParametersHolder): AnalyticsTracker.EventMapper {
        return CameraEffectsEventMapper(
            sessionSerializer = scope.get(EffectsStore::class),
            aspectsProvider = scope.get(AspectsProvider::class)
        )
    }
}
