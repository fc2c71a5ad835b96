package app.di3

import app.json.QueryProvider
import interaction.InteractionOnVideoViewModel
import qp.p_2

/**
 * Reads the same "taskDelayMs" Long as StickerViewModel, so they share one delay.
 */
internal object DelayedTaskViewModelProviderB : p_2<iu.a_2, fu.a_2, InteractionOnVideoViewModel> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): InteractionOnVideoViewModel = InteractionOnVideoViewModel(scope.c<QueryProvider>(QueryProvider::class, null, null), scope.c<Long>(Long::class, gu.b_2.b("taskDelayMs"), null))
}
