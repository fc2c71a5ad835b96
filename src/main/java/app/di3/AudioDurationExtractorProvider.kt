package app.di3

import app.media.MediaDurationProvider
import qp.p_2
import app.draft2.TrackDataValidator
import app.draft2.TrackValidator

/**
 * The validator uses the MediaDurationProvider under "audioDurationExtractor", not the unkeyed
 * one.
 */
internal object AudioDurationExtractorProvider : p_2<iu.a_2, fu.a_2, TrackValidator> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): TrackValidator = TrackDataValidator(scope.c<MediaDurationProvider>(MediaDurationProvider::class, gu.b_2.b("audioDurationExtractor"), null))
}
