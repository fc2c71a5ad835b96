package app.di3

import app.drafts.DraftOptionsViewModel
import app.ui.PopupFactory
import qp.p_2
import app.draft2.DraftManager

/**
 * PopupFactory is shared with EditorViewModelProvider, so the "draftOptionsDialog" key selects
 * this dialog.
 */
internal object DraftOptionsViewModelProvider : p_2<iu.a_2, fu.a_2, DraftOptionsViewModel> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): DraftOptionsViewModel = DraftOptionsViewModel(scope.c<PopupFactory>(PopupFactory::class, gu.b_2.b("draftOptionsDialog"), null), scope.c<DraftManager>(DraftManager::class, null, null))
}
