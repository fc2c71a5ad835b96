/*
 * Builds the drafts view model, imported under the alias DraftOptionsViewModel, from three
 * dependencies: the PopupFactory qualified "draftOptionsDialog", an unqualified DraftManager, and
 * a DraftsHelper looked up by class alone.
 */
package app.di3

import app.drafts.DraftsViewModel as DraftOptionsViewModel
import app.ui.PopupFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.draft2.DraftManager
import app.draft2.DraftsHelper

internal object DraftOptionsViewModelProvider : Function2<Scope, ParametersHolder, DraftOptionsViewModel> {
    /**
     * Named arguments tie each dependency to its parameter, so reordering them doesn't change
     * which value goes where. The qualifier keeps this PopupFactory apart from the
     * "editorBackDialog" one that EditorViewModel uses.
     */
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): DraftOptionsViewModel = DraftOptionsViewModel(popupFactory = scope.get<PopupFactory>(PopupFactory::class, named("draftOptionsDialog"), null), draftManager = scope.get<DraftManager>(DraftManager::class, null, null), draftsHelper = scope.get(DraftsHelper::class))
}
