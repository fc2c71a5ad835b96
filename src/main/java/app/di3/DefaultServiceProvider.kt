package app.di3

import app.editor3.DurationFormatter
import qp.p_2
import app.draft2.DurationFormatter2

/**
 * Builds a new DurationFormatter on each call and needs nothing from scope.
 */
internal object DefaultServiceProvider : p_2<iu.a_2, fu.a_2, DurationFormatter2> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): DurationFormatter2 = DurationFormatter()
}
