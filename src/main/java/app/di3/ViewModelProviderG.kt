/*
 * Builds an ExportViewModel around the unqualified ExportTask from the calling scope, creating a
 * new view model on each invocation. The parameters are ignored.
 */
package app.di3

import app.export.ExportTask
import export.ExportViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ViewModelProviderG : Function2<Scope, ParametersHolder, ExportViewModel> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ExportViewModel = ExportViewModel(scope.get<ExportTask>(ExportTask::class, null, null))
}
