/*
 * Builds a MusicDataExtractorImpl as the MediaSizeProvider. It uses the container's Context and
 * the same qualified audioDurationExtractor as the music player, so both read durations through
 * one provider binding.
 */
package app.di.modules

import android.content.Context
import app.effects.media.MediaSizeProvider
import app.media.MediaDurationProvider
import app.music.MusicDataExtractorImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object AudioDurationFactory :
    (Scope, ParametersHolder) -> MediaSizeProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): MediaSizeProvider {
        return MusicDataExtractorImpl(
            context = scope.get(Context::class, null, null),
            audioDurationExtractor = scope.get(
                MediaDurationProvider::class,
                named("audioDurationExtractor"),
                null
            )
        )
    }
}
