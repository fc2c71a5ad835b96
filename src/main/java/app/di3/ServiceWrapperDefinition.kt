/*
 * Wraps a single scope-resolved dependency, typed by the AudioExtractor constructor's parameter,
 * into a new AudioExtractor.
 */
package app.di3

import app.video.export.AudioExtractor
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ServiceWrapperDefinition : Function2<Scope, ParametersHolder, AudioExtractor> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AudioExtractor =
        AudioExtractor(scope.get())
}
