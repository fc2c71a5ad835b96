package app.di3

import app.json.SlideSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ResolvedStringDefinition : Function2<Scope, ParametersHolder, String> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): String {
        // Yields whatever SlideSource.getSlideValue() returns at the moment this definition runs.
        return scope.get<SlideSource>().getSlideValue()
    }
}
