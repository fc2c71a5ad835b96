/*
 * Declares the Koin module that wires the music browser: editor-level bindings, the
 * generated-music service's client and loader, and the view model that combines them. Singles are
 * built once per Koin container and factories on every request. Each bare get() is resolved by the
 * parameter's type. The two named lookups must match definitions registered under exactly those
 * names, or resolution fails when the object is first created.
 */
package app.garnerex.di

import app.di.modules.DefaultPlaybackState
import app.di3.ContextBoundDefinition
import app.di3.EffectProvider
import app.di3.FactoryWrapperDefinition
import app.draft2.VideoPlayer
import app.editor3.FileLooper
import app.timeline2.MusicEditorConfig
import app.video.export.AudioFilter
import org.koin.core.module.Module
import org.koin.dsl.module
import app.audio.browser.GarneRexViewModel
import app.di3.AudioDurationExtractorProvider
import app.draft2.TrackValidator
import app.garnerex.device.DeviceTrackLoader
import app.garnerex.device.DurationFormatter
import app.garnerex.device.HttpErrorMapper
import app.garnerex.device.TallarelApiConfig
import app.garnerex.device.TrackSourceType
import app.tallarel.TallarelClient
import app.tallarel.TallarelTrackLoader
import audio.browser.ApiErrorParser
import audio.browser.MusicTreeMapper
import audio.browser.RequestTrackResponseMapper
import audio.browser.TallarelDownloadManager
import audio.browser.TrackStatusResponseMapper
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named

class GarneRexDi {
    val module: Module = module {
        // Each binds an interface to a definition object passed as the factory function, so every
        // injection runs it again and gets a new instance.
        factory<MusicEditorConfig>(definition = DefaultPlaybackState)
        factory<AudioFilter>(definition = EffectProvider)
        factory<FileLooper>(definition = ContextBoundDefinition)
        factory<VideoPlayer>(definition = FactoryWrapperDefinition)
        factory<TrackValidator>(definition = AudioDurationExtractorProvider)
        // The generated-music service's address: a host points baseUrl at its server by loading its own TallarelApiConfig.
        single { TallarelApiConfig() }
        // Every request for TrackSourceType receives this one value.
        single { TrackSourceType.REMOTE_LOCAL }
        // Each consumer of ApiErrorParser gets its own HttpErrorMapper.
        factory<ApiErrorParser> { HttpErrorMapper() }
        // The interceptor comes from the named definition; the second argument is resolved by the
        // constructor parameter's type.
        single { TallarelClient(get(named("networkAvailabilityInterceptor")), get()) }
        // The three response mappers are built inline for this loader, so they are not shared and
        // cannot be injected anywhere else.
        single { TallarelTrackLoader(androidContext(), get(), get(), MusicTreeMapper(get(), androidContext()), RequestTrackResponseMapper(get()), TrackStatusResponseMapper(get()), get()) }
        // DeviceTrackLoader, TallarelDownloadManager and DurationFormatter are created anew with
        // each view model.
        viewModel {
            GarneRexViewModel(get<TallarelTrackLoader>(), DeviceTrackLoader(androidContext(), get(), get(named("audioDurationExtractor"))),
                get(), TallarelDownloadManager(get(), get(), get()), get(), get(), get(), DurationFormatter(), get())
        }
    }
}
