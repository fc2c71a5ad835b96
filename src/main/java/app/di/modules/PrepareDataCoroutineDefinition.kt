package app.di.modules

import app.analytics.AnalyticsReporter
import app.analytics.dispatch.AnalyticsDispatcher
import app.config.LicenseController
import app.effects2.CoroutineDispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object PrepareDataCoroutineDefinition : qp.p_2<iu.a_2, fu.a_2, Job> {

    override fun invoke(scope: iu.a_2, params: fu.a_2): Job {
        // The Job returns at once; building and sending the reporter run later on the IO
        // dispatcher in GlobalScope, not bound to any caller lifecycle.
        return GlobalScope.launch(CoroutineDispatchers.getIo()) {
            val reporter = AnalyticsReporter(
                licenseController = LicenseController,
                eventMapper = scope.c(AnalyticsDispatcher.EventMapper::class)
            )
            AnalyticsDispatcher.send(reporter)
        }
    }

}
