/*
 * Builds a StickerViewModel from the unqualified StickerLoader and the Long bound under
 * "taskDelayMs". The qualifier picks that Long out from other Long definitions, such as the one
 * DurationProvider supplies.
 */
package app.di3

import app.json.StickerLoader
import editor.sticker.StickerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object DelayedTaskViewModelProvider : Function2<Scope, ParametersHolder, StickerViewModel> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): StickerViewModel = StickerViewModel(scope.get<StickerLoader>(StickerLoader::class, null, null), scope.get<Long>(Long::class, named("taskDelayMs"), null))
}
