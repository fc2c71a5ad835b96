package app.di3

import app.draft2.FileProvider
import app.json.EditorSession
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Returns whatever the EditorSession binding yields, so FileProvider follows that binding's
 * lifetime.
 */
internal object CastDefinition : Function2<Scope, ParametersHolder, FileProvider> {
    // The editor session instance also serves as the file provider.
    override fun invoke(scope: Scope, parameters: ParametersHolder): FileProvider =
        scope.get<EditorSession>()
}
