package app.di3

import app.json.EditorConfig
import qp.p_2

/**
 * Exposes EditorConfig's maxDurationMs as a bare Long beside other Long providers.
 */
internal object DurationProvider : p_2<iu.a_2, fu.a_2, Long> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): Long = scope.c<EditorConfig>(EditorConfig::class, null, null).maxDurationMs
}
