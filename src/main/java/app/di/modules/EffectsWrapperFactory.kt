/*
 * Wraps the AnalyticsTracker single in an ExternalAnalyticsDispatcher; with the current bindings,
 * that delegate is NoOpAnalyticsTracker.instance.
 */
package app.di.modules

import analytics.AnalyticsTracker
import analytics.ExternalAnalyticsDispatcher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EffectsWrapperFactory :
    (Scope, ParametersHolder) -> ExternalAnalyticsDispatcher {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ExternalAnalyticsDispatcher =
        ExternalAnalyticsDispatcher(delegate = scope.get(AnalyticsTracker::class, null, null))
}
