/*
 * Hands back NoOpAnalyticsTracker.instance instead of constructing a tracker; AppModule keeps the
 * result as the AnalyticsTracker single.
 */
package app.di.modules

import analytics.AnalyticsTracker
import analytics.NoOpAnalyticsTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SingletonProviderFactory :
    (Scope, ParametersHolder) -> AnalyticsTracker {

    override fun invoke(scope: Scope, parameters: ParametersHolder): AnalyticsTracker = NoOpAnalyticsTracker.instance
}
