/*
 * Creates an AudioFilter that wraps the unqualified FFmpegRunner resolved from the calling scope.
 * Koin's parameters are not used.
 */
package app.di3

import app.video.export.AudioFilter
import app.video.export.FFmpegRunner
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EffectProvider : Function2<Scope, ParametersHolder, AudioFilter> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): AudioFilter = AudioFilter(scope.get<FFmpegRunner>(FFmpegRunner::class, null, null))
}
