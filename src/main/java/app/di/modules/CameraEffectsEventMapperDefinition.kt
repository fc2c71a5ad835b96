package app.di.modules

import app.analytics.dispatch.AnalyticsDispatcher
import editor.analytics.CameraEffectsEventMapper
import app.aspects.AspectsProvider
import app.draft2.EffectsStore

/**
 * Supplies the EventMapper that PrepareDataCoroutineDefinition passes to its AnalyticsReporter.
 */
object CameraEffectsEventMapperDefinition : qp.p_2<iu.a_2, fu.a_2, AnalyticsDispatcher.EventMapper> {

    override fun invoke(scope: iu.a_2, params: fu.a_2): AnalyticsDispatcher.EventMapper {
        return CameraEffectsEventMapper(
            effectsStore = scope.c(EffectsStore::class),
            aspectsProvider = scope.c(AspectsProvider::class)
        )
    }
}
