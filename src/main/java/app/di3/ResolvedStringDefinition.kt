package app.di3

import app.json.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ResolvedStringDefinition : Function2<Scope, ParametersHolder, String> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): String {
        // Yields the editor config's API key at the moment this definition runs.
        return scope.get<EditorConfig>().apiKey
    }
}
