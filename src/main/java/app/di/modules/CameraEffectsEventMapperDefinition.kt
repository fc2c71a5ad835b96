package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.analytics.dispatch.AnalyticsDispatcher
import editor.analytics.CameraEffectsEventMapper
import app.aspects.AspectsProvider
import app.draft2.EffectsStore

/**
 * Supplies the EventMapper that PrepareDataCoroutineDefinition passes to its AnalyticsReporter.
 */
object CameraEffectsEventMapperDefinition : Function2<Scope, ParametersHolder, AnalyticsDispatcher.EventMapper> {

    override fun invoke(scope: Scope, params: ParametersHolder): AnalyticsDispatcher.EventMapper {
        return CameraEffectsEventMapper(
            effectsStore = scope.get(EffectsStore::class),
            aspectsProvider = scope.get(AspectsProvider::class)
        )
    }
}
