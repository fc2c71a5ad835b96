package app.di3

import app.json.StickerLoader
import editor.sticker.StickerViewModel
import qp.p_2

/**
 * Long is a plain type, so the "taskDelayMs" key picks the delay.
 */
internal object DelayedTaskViewModelProvider : p_2<iu.a_2, fu.a_2, StickerViewModel> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): StickerViewModel = StickerViewModel(scope.c<StickerLoader>(StickerLoader::class, null, null), scope.c<Long>(Long::class, gu.b_2.b("taskDelayMs"), null))
}
