package app.di3

import app.json.EditorConfig
import autocut.SlideshowDurationChecker
import duration.DurationChecker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The duration checker is built on the EditorConfig entry from scope.
 */
internal object ConfigHolderProvider : Function2<Scope, ParametersHolder, DurationChecker> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): DurationChecker = SlideshowDurationChecker(scope.get<EditorConfig>(EditorConfig::class, null, null))
}
