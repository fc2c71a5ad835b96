package app.di3

import app.json.EditorConfig
import autocut.SlideshowDurationChecker
import duration.DurationChecker
import qp.p_2

/**
 * The duration checker is built on the EditorConfig entry from scope.
 */
internal object ConfigHolderProvider : p_2<iu.a_2, fu.a_2, DurationChecker> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): DurationChecker = SlideshowDurationChecker(scope.c<EditorConfig>(EditorConfig::class, null, null))
}
