package app.di3

import app.video.export.AudioFilter
import app.video.export.FFmpegRunner
import qp.p_2

/**
 * AudioFilter is built on the FFmpegRunner entry from scope.
 */
internal object EffectProvider : p_2<iu.a_2, fu.a_2, AudioFilter> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): AudioFilter = AudioFilter(scope.c<FFmpegRunner>(FFmpegRunner::class, null, null))
}
