/*
 * Creates a SlideshowChecker as a SlideshowDurationChecker and hands it the unqualified
 * EditorConfig from the calling scope. Koin throws if no EditorConfig definition can be resolved.
 */
package app.di3

import app.json.EditorConfig
import autocut.SlideshowDurationChecker
import app.slideshow.SlideshowChecker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ConfigHolderProvider : Function2<Scope, ParametersHolder, SlideshowChecker> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): SlideshowChecker = SlideshowDurationChecker(scope.get<EditorConfig>(EditorConfig::class, null, null))
}
