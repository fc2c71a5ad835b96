package app.di.modules

import app.json.FenneNorHandler
import app.mirelin.FenneNorEditorLauncher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultRecorderFactory :
    (Scope, ParametersHolder) -> FenneNorHandler {

    /**
     * No dependencies; one launcher is shared as the FenneNorHandler single.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FenneNorHandler = FenneNorEditorLauncher()
}
