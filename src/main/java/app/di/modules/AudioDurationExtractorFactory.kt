/*
 * Builds a MusicPlayer for each MusicTrackPlayer lookup, handing it the container's Context and
 * the MediaDurationProvider registered under the audioDurationExtractor qualifier.
 */
package app.di.modules

import android.content.Context
import app.media.MediaDurationProvider
import app.timeline2.MusicPlayer
import music.editor.MusicTrackPlayer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object AudioDurationExtractorFactory :
    (Scope, ParametersHolder) -> MusicTrackPlayer {

    /**
     * Each scope.get throws if it finds no match, and the qualified lookup ignores any unqualified
     * MediaDurationProvider.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): MusicTrackPlayer =
        MusicPlayer(
            context = scope.get(Context::class, null, null),
            durationExtractor = scope.get(
                MediaDurationProvider::class,
                named("audioDurationExtractor"),
                null,
            )
        )
}
