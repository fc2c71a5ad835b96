/*
 * Builds a TrackValidator for Koin by wrapping a TrackDataValidator around the
 * MediaDurationProvider bound under the "audioDurationExtractor" qualifier. The parameters passed
 * in are ignored.
 */
package app.di3

import app.media.MediaDurationProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.draft2.TrackDataValidator
import app.draft2.TrackValidator

internal object AudioDurationExtractorProvider : Function2<Scope, ParametersHolder, TrackValidator> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): TrackValidator = TrackDataValidator(scope.get<MediaDurationProvider>(MediaDurationProvider::class, named("audioDurationExtractor"), null))
}
