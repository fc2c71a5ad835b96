/*
 * Declares a Koin module for playback. The singleton VideoPlayerProvider gets its players through
 * a SourceProvider that asks the VideoPlayer factory, so each request builds a new
 * DefaultVideoPlayer. The singleton PlayerFactory picks its implementation from whatever
 * PlayerType resolves.
 */
package app.playback.di

import app.editor2.DurationHelper
import app.playback.PlayerType
import app.playback.SourceProvider
import app.player.VideoPlayer
import app.player.VideoPlayerProvider
import app.player.EffectPlayerFactory
import app.video.player.DefaultVideoPlayer
import app.video.player.PlayerFactory
import avplayer.AvVideoPlayer
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioBackend
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

class AudioPlayerDi {
    val module: Module = module {
        single<VideoPlayerProvider> {
            // Resolves a fresh player from the scope on each request
            VideoPlayerProvider(object : SourceProvider {
                override fun provide(): VideoPlayer = get()
            })
        }
        factory<VideoPlayer> {
            // Three dependencies are resolved by type from the container, plus the application
            // context.
            DefaultVideoPlayer(get(), get(), get(), androidContext())
        }
        // With this binding, the PlayerFactory below takes the EXO branch.
        factory { PlayerType.EXO }

        factory { AudioBackend.OBOE }

        factory { DurationHelper() }

        single<PlayerFactory> {
            when (get<PlayerType>()) {
                PlayerType.EXO -> {
                    // get() sits inside the lambda, so it is resolved only when the factory
                    // invokes it.
                    EffectPlayerFactory(androidContext()) { get() }
                }

                PlayerType.AV -> {
                    AvVideoPlayer(androidContext(), get())
                }
            }
        }
    }
}
