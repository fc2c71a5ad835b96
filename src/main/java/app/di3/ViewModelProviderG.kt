package app.di3

import app.export3.ExportTask
import export.ExportViewModel
import qp.p_2

/**
 * ExportViewModel is built on the ExportTask entry from scope.
 */
internal object ViewModelProviderG : p_2<iu.a_2, fu.a_2, ExportViewModel> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): ExportViewModel = ExportViewModel(scope.c<ExportTask>(ExportTask::class, null, null))
}
