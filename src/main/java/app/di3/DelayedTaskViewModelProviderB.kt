/*
 * Builds an InteractionOnVideoViewModel from the unqualified QueryProvider and the "taskDelayMs"
 * Long. StickerViewModel receives the same qualified value, so changing that binding changes both
 * view models.
 */
package app.di3

import app.json.QueryProvider
import interaction.InteractionOnVideoViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object DelayedTaskViewModelProviderB : Function2<Scope, ParametersHolder, InteractionOnVideoViewModel> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): InteractionOnVideoViewModel = InteractionOnVideoViewModel(scope.get<QueryProvider>(QueryProvider::class, null, null), scope.get<Long>(Long::class, named("taskDelayMs"), null))
}
