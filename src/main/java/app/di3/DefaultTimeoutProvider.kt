package app.di3

import qp.p_2

/**
 * A fixed 500L, with no configuration value that can override it.
 */
internal object DefaultTimeoutProvider : p_2<iu.a_2, fu.a_2, Long> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): Long = 500L
}
