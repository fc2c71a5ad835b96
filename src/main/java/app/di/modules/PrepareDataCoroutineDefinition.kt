/*
 * Resolving this Job starts background work on the IO dispatcher that builds an AnalyticsReporter
 * and hands it to AnalyticsDispatcher.send. The returned Job tracks that work.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.analytics.AnalyticsReporter
import analytics.AnalyticsDispatcher
import analytics.AnalyticsTracker
import app.config.LicenseController
import app.effects2.CoroutineDispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object PrepareDataCoroutineDefinition : Function2<Scope, ParametersHolder, Job> {

    override fun invoke(scope: Scope, params: ParametersHolder): Job {
        // The EventMapper lookup runs inside the coroutine, so a missing definition fails there
        // and not when the Job is resolved.
        return GlobalScope.launch(CoroutineDispatchers.io) {
            val reporter = AnalyticsReporter(
                licenseController = LicenseController,
                eventMapper = scope.get(AnalyticsTracker.EventMapper::class)
            )
            AnalyticsDispatcher.send(reporter)
        }
    }

}
